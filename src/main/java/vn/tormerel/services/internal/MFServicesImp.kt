/*
 * Builds the shared service context. It holds the caller's Context only through a weak reference
 * and takes the access key from the options, or else from manifest meta-data. It then derives a
 * request signature from the package name, a fixed version string and an app mode chosen by
 * installer package. Each lookup rereads the weak reference, so once the Context is collected the
 * mode and signature fall back to empty strings.
 */
package vn.tormerel.services.internal

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import java.lang.ref.WeakReference
import vn.tormerel.services.MFServices
import vn.tormerel.services.MFServicesOptions

class MFServicesImp(options: MFServicesOptions) : MFServices(options) {
    private interface AppModes {
        companion object {
            const val PRODUCTION = "production"
            const val DEVELOPMENT = "development"
        }
    }

    private val key = "vn.tormerel.services.ACCESS_KEY"
    private val contextWeakReference: WeakReference<Context>
    private val serviceNative = ServiceNative()
    private var _accessKey: String?

    override val accessKey: String?
        get() = _accessKey
    override val context: Context?
        get() = contextWeakReference.get()

    init {
        _accessKey = options.accessKey
        contextWeakReference = WeakReference(options.context)

        // Fall back to the access key declared in the application's manifest meta-data
        if (_accessKey.isNullOrEmpty()) {
            _accessKey = getAccessKey(contextWeakReference.get())
        }
    }

    private fun getAccessKey(context: Context?): String {
        if (context === null) {
            return ""
        }

        val pm: PackageManager = context.packageManager
        val appInfo: ApplicationInfo = pm.getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA
        )
        val bundle: Bundle? = appInfo.metaData

        // An empty string, not null, comes back when the manifest has no meta-data bundle or no
        // entry under key.
        return bundle?.getString(key) ?: ""
    }

    fun getSignature(): String {
        val appId = contextWeakReference.get()?.packageName
        if (appId != null) {
            return serviceNative.generateSignature(
                appId,
                "1.0.0",
                getAppMode()
            )
        }
        return ""
    }

    /**
     * Yields production only when one of the listed installer packages installed the app. Any
     * other or unknown installer gives development, and an empty string comes back once the
     * Context is gone.
     */
    private fun getAppMode(): String {
        val context = contextWeakReference.get()
        return if (context != null)
            if (checkInstallerPackageName(context)) AppModes.PRODUCTION else AppModes.DEVELOPMENT
        else ""
    }

    private fun checkInstallerPackageName(context: Context): Boolean {
        val downloadedFromGooglePlay = ArrayList(listOf(
            "com.android.vending",
            "com.google.android.feedback"
        ))
        val installerPackageName = context.packageManager.getInstallerPackageName(context.packageName)
        return installerPackageName != null && downloadedFromGooglePlay.contains(installerPackageName)
    }
}
