package vn.tormerel.app.activity

import android.app.Dialog
import android.content.Context
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import vn.tormerel.app.services.awaitMain
import vn.tormerel.app.services.login.LoginClient
import vn.tormerel.app.utils.SingletonHolder
import vn.tormerel.stubs.AppServers

/**
 * A fresh start of the app, as a new process: the servers, Retrofit calling back on the main thread
 * as on a device, no LoginClient left from an earlier test, and the day's update check already made
 * by an earlier start (HomeActivityTest makes a first one).
 */
fun appStart() {
    AppServers.start()
    updateCheckedToday()
    val holder = SingletonHolder::class.java
    holder.getDeclaredField("instance").apply { isAccessible = true }.set(LoginClient, null)
    val make = LoginClient::class.java.getDeclaredConstructor(Context::class.java).apply { isAccessible = true }
    holder.getDeclaredField("creator").apply { isAccessible = true }.set(LoginClient, { c: Context -> make.newInstance(c) })
}

/** The day's update check already made by an earlier start, so Home offers no update. */
fun updateCheckedToday() {
    app.getSharedPreferences(HomeActivity.timeLaunchAppPrefs, Context.MODE_PRIVATE).edit()
        .putLong(HomeActivity.timeLaunchAppKey, System.currentTimeMillis()).commit()
}

val app get() = RuntimeEnvironment.getApplication()

/** Lets the main looper and background work run for [millis]. */
fun settle(millis: Long = 500) {
    val end = System.currentTimeMillis() + millis
    awaitMain { System.currentTimeMillis() >= end }
}

fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

fun dialogText(id: Int): String? = dialog()?.findViewById<TextView>(id)?.text?.toString()
