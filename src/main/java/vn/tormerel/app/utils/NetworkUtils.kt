/*
 * Keeps one shared connectivity-change broadcast receiver and registers or unregisters it against
 * a weakly held Context. The single instance comes from the companion's getInstance. isConnected
 * only forwards to the receiver. Call registerConnectionReceiver before
 * unregisterConnectionReceiver.
 */
package vn.tormerel.app.utils

import android.content.Context
import android.content.IntentFilter
import java.lang.ref.WeakReference
import vn.tormerel.app.receivers.NetWorkReceiver

class NetworkUtils private constructor(context: Context) {

    private val actionIntentKey = "android.net.conn.CONNECTIVITY_CHANGE"
    /**
     * If the context has been collected, both register and unregister silently do nothing.
     */
    private val contextWeakReference = WeakReference(context)
    private val receiver: NetWorkReceiver = NetWorkReceiver()
    /**
     * Stops unregisterReceiver from running when nothing was registered, or on a second
     * unregister.
     */
    private var isRegister: Boolean = false

    /**
     * Only the Context passed to the first getInstance call is kept, and later arguments are
     * ignored.
     */
    companion object : SingletonHolder<NetworkUtils, Context>(::NetworkUtils)

    fun isConnected(): Boolean {
        return receiver.isConnected()
    }

    fun registerConnectionReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(actionIntentKey)
        val context = contextWeakReference.get()
        // The flag is set only when a live context actually registers.
        context?.let {
            isRegister = true
            it.registerReceiver(receiver, intentFilter)
        }
    }

    fun unregisterConnectionReceiver() {
        if (isRegister) {
            isRegister = false
            val context = contextWeakReference.get()
            context?.let {
                it.unregisterReceiver(receiver)
            }
        }
    }
}
