package vn.tormerel.app.configs

import android.net.Uri

/**
 * The one setting that points every server address the code gives at another server: the system
 * property `tormerel.server` (for example https://localhost:8443). When it is set,
 * https://host/path becomes <setting>/host/path; when it is not, the code's address stays.
 */
object ServerSetting {
    const val PROPERTY = "tormerel.server"

    fun url(address: String): String {
        val server = System.getProperty(PROPERTY) ?: return address
        val uri = Uri.parse(address)
        return server.trimEnd('/') + "/" + uri.host + address.substringAfter(uri.host ?: return address)
    }
}
