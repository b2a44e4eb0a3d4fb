package vn.tormerel.app

import android.app.Application

import vn.tormerel.app.utils.NetworkUtils

/**
 * Listens to connectivity changes for as long as the app runs, so NetworkUtils.isConnected() tells
 * every screen whether the device is offline.
 */
class MapApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        NetworkUtils.getInstance(this).registerConnectionReceiver()
    }
}
