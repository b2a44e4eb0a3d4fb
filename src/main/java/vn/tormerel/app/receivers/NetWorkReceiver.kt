package vn.tormerel.app.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

/**
 * Keeps the connection state from the last connectivity broadcast. Registering for it delivers the
 * current state at once; until then the device counts as connected.
 */
class NetWorkReceiver : BroadcastReceiver() {
    private var connected = true

    override fun onReceive(context: Context, intent: Intent?) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        connected = connectivityManager?.activeNetworkInfo?.isConnected == true
    }

    fun isConnected(): Boolean = connected
}
