package vn.tormerel.app.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings

import androidx.core.app.ActivityCompat
import androidx.core.location.LocationManagerCompat

import vn.tormerel.app.R

/**
 * The location permission, the device's location setting and the GPSLocation service. The request
 * codes are the ones the screens check in their results: 19 for the permission request, 2 for the
 * location settings screen and 20 for the app settings screen.
 */
object LocationUtils {
    private const val locationPermissionCode = 19
    private const val locationSettingsCode = 2
    private const val locationAppSettingsCode = 20

    fun bindLocationService(context: Context, serviceConnection: ServiceConnection) {
        val intent = Intent(context, GPSLocation::class.java)
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    fun unbindLocationService(context: Context, serviceConnection: ServiceConnection) {
        context.unbindService(serviceConnection)
    }

    fun isLocationPermissionEnable(activity: Activity): Boolean {
        return PermissionUtils.isPermissionEnabled(activity, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    fun isLocationPermissionRationale(activity: Activity): Boolean {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    fun isLocationServiceEnabled(activity: Activity): Boolean {
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        return LocationManagerCompat.isLocationEnabled(locationManager)
    }

    fun requestLocationPermission(activity: Activity) {
        PermissionUtils.requestPermissions(
            activity,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            locationPermissionCode
        )
    }

    /**
     * Asks to turn location on; yes opens the location settings (the result comes back under
     * code 2), no runs onCancel.
     */
    fun requestTurnOnLocationSettings(activity: Activity, onCancel: () -> Unit = {}) {
        AlertUtils.showYesNoDialogAlert(
            activity,
            R.string.alert_notice,
            R.string.turnOnLocationContent,
            okCallback = {
                activity.startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), locationSettingsCode)
            },
            cancelCallback = onCancel,
            isDismissByTouchOutSide = false
        )
    }

    /**
     * For a permission denied for good: yes opens the app's settings (the result comes back under
     * code 20), no runs onCancel.
     */
    fun showOpenAppSettingsDialog(activity: Activity, onCancel: () -> Unit = {}) {
        AlertUtils.showYesNoDialogAlert(
            activity,
            R.string.alert_notice,
            R.string.openLocationPermissionAppSettings,
            okCallback = {
                openAppSetting(activity, locationAppSettingsCode)
            },
            cancelCallback = onCancel,
            isDismissByTouchOutSide = false
        )
    }

    fun openAppSetting(activity: Activity, requestCode: Int) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.fromParts("package", activity.packageName, null)
        activity.startActivityForResult(intent, requestCode)
    }
}
