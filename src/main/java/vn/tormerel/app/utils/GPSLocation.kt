package vn.tormerel.app.utils

import android.Manifest
import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.LocationListener
import android.location.LocationManager
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Looper

import com.google.gson.Gson

import vn.tormerel.app.models.Location

/**
 * The bound service that follows the device's location. Each fix is broadcast to the app as
 * BROAD_CAST_LOCATION_SEND_MY_LOCATION, carrying the app Location both as JSON (MY_LOCATION_OBJECT)
 * and as a Parcelable ("location", DirectionActivity.locationKey). Updates stop when the last client
 * unbinds.
 */
class GPSLocation : Service(), LocationListener {

    inner class GPSLocationBinder : Binder() {
        fun getService(): GPSLocation = this@GPSLocation
    }

    private val binder = GPSLocationBinder()
    private var locationManager: LocationManager? = null
    private var isObserving = false

    override fun onBind(intent: Intent): IBinder = binder

    /**
     * Sends the last known fix at once, then every new one. Does nothing without a location
     * permission; a second call while observing only sends the last known fix again.
     */
    @SuppressLint("MissingPermission")
    fun startObserverLocationUpdate() {
        if (!PermissionUtils.isPermissionEnabled(this, Manifest.permission.ACCESS_FINE_LOCATION) &&
            !PermissionUtils.isPermissionEnabled(this, Manifest.permission.ACCESS_COARSE_LOCATION)
        ) {
            return
        }
        val manager = locationManager
            ?: (getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return).also { locationManager = it }
        val providers = manager.getProviders(true)
            .filter { it == LocationManager.GPS_PROVIDER || it == LocationManager.NETWORK_PROVIDER }
        providers.mapNotNull { manager.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
            ?.let { sendMyLocation(it) }
        if (!isObserving) {
            for (provider in providers) {
                manager.requestLocationUpdates(provider, minTimeMillis, minDistanceMeters, this, Looper.getMainLooper())
            }
            isObserving = providers.isNotEmpty()
        }
    }

    fun stopObserverLocationUpdate() {
        locationManager?.removeUpdates(this)
        isObserving = false
    }

    override fun onUnbind(intent: Intent?): Boolean {
        stopObserverLocationUpdate()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        stopObserverLocationUpdate()
        super.onDestroy()
    }

    override fun onLocationChanged(location: android.location.Location) {
        sendMyLocation(location)
    }

    @Deprecated("Still called on API levels below 29")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

    override fun onProviderEnabled(provider: String) = Unit

    override fun onProviderDisabled(provider: String) = Unit

    private fun sendMyLocation(location: android.location.Location) {
        val myLocation = Location(location.latitude, location.longitude)
        val intent = Intent(actionSendMyLocation)
        // Only this app's receivers get the user's position.
        intent.setPackage(packageName)
        intent.putExtra(myLocationObjectKey, Gson().toJson(myLocation))
        intent.putExtra(locationKey, myLocation)
        sendBroadcast(intent)
    }

    companion object {
        const val actionSendMyLocation = "BROAD_CAST_LOCATION_SEND_MY_LOCATION"
        const val myLocationObjectKey = "MY_LOCATION_OBJECT"
        const val locationKey = "location"
        private const val minTimeMillis = 1000L
        private const val minDistanceMeters = 1f
    }
}
