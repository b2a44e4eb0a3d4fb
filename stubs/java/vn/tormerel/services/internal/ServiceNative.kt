/*
 * Stand-in for native code: the services' request signature comes from a native library that
 * can't be had here. This one derives it from its arguments alone (SHA-256 of app id, version and
 * mode, in hex); it holds and makes no key.
 */
package vn.tormerel.services.internal

import java.security.MessageDigest

class ServiceNative {
    fun generateSignature(appId: String, version: String, mode: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest("$appId:$version:$mode".toByteArray())
            .joinToString("") { "%02x".format(it) }
}
