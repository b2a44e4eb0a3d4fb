package vn.tormerel.app.utils

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.browser.customtabs.CustomTabsService

/**
 * Picks the browser to open a Custom Tab in.
 */
class CustomTabHelper {
    /**
     * Among the apps that open the url, the ones offering the Custom Tabs service. The user's
     * default browser wins when it is one of them; null when there is none.
     */
    fun getPackageNameToUse(context: Context, url: String): String? {
        val packageManager = context.packageManager
        val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        val defaultPackage = packageManager.resolveActivity(viewIntent, 0)?.activityInfo?.packageName
        val customTabsPackages = packageManager.queryIntentActivities(viewIntent, 0)
            .mapNotNull { it.activityInfo?.packageName }
            .filter { packageName ->
                val serviceIntent = Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
                serviceIntent.setPackage(packageName)
                packageManager.resolveService(serviceIntent, 0) != null
            }
        return when {
            customTabsPackages.isEmpty() -> null
            defaultPackage in customTabsPackages -> defaultPackage
            else -> customTabsPackages[0]
        }
    }
}
