package vn.tormerel.app.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import vn.tormerel.app.configs.ServerSetting
import vn.tormerel.app.services.awaitMain
import vn.tormerel.app.utils.NetworkUtils

/** The typing pause after which the search screens ask the server (300 ms), from the last key's handling. */
fun pauseTyping() = shadowOf(Looper.getMainLooper()).run {
    idle()
    idleFor(Duration.ofMillis(300))
}

/** Lays out [list] as on a phone screen and taps its row [position] once the list has it. */
fun tapRow(list: RecyclerView, position: Int) {
    awaitMain { (list.adapter?.itemCount ?: 0) > position }
    list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST))
    list.layout(0, 0, list.measuredWidth, list.measuredHeight)
    list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
}

fun Activity.awaitFinish(): Intent? {
    awaitMain { isFinishing }
    return shadowOf(this).resultIntent
}

/**
 * The device loses (or gets back) its connection: the system reports it to the app's connectivity
 * receiver, and the servers can't be reached meanwhile.
 */
fun network(on: Boolean, servers: String) {
    val app = RuntimeEnvironment.getApplication()
    val manager = app.getSystemService(ConnectivityManager::class.java)
    shadowOf(manager.activeNetworkInfo).setConnectionStatus(
        if (on) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED)
    System.setProperty(ServerSetting.PROPERTY, if (on) servers else "https://localhost:1")
    // The receiver is registered once a process; each test has a new application, so it is told directly
    val receiver = NetworkUtils::class.java.getDeclaredField("receiver").apply { isAccessible = true }
        .get(NetworkUtils.getInstance(app)) as BroadcastReceiver
    @Suppress("DEPRECATION")
    receiver.onReceive(app, Intent(ConnectivityManager.CONNECTIVITY_ACTION))
}
