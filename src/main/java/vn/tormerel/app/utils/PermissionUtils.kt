/*
 * Stateless helpers for runtime permission checks and requests. Below API 23 (M), permissions are
 * granted at install, so isPermissionEnabled returns true and isPermissionPermanentlyDenied
 * returns false there.
 */
package vn.tormerel.app.utils

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.PermissionChecker

object PermissionUtils {
    fun checkSelfPermission(context: Context, permission: String): Int {
        return PermissionChecker.checkSelfPermission(context, permission)
    }

    @JvmStatic
    fun isPermissionEnabled(context: Context, permission: String): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    fun requestPermissions(activity: Activity?, permissions: Array<String>, requestCode: Int) {
        // A null activity makes no request, so no permission result callback follows.
        activity?.let {
            ActivityCompat.requestPermissions(it, permissions, requestCode)
        }
    }

    /**
     * A null activity yields false, not an exception.
     */
    private fun shouldShowRequestPermissionRationale(activity: Activity?, permission: String): Boolean {
        return activity?.let {
            return ActivityCompat.shouldShowRequestPermissionRationale(it, permission)
        } ?: false
    }

    /**
     * On M and above, this returns true whenever no rationale should be shown, which includes a
     * null activity and a permission that was never requested.
     */
    fun isPermissionPermanentlyDenied(activity: Activity?, permission: String): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                !shouldShowRequestPermissionRationale(activity, permission)
    }
}
