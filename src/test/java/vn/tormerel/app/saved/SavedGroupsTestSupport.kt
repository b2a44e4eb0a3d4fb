package vn.tormerel.app.saved

import android.app.Activity
import android.view.View
import android.view.WindowManagerGlobal
import android.widget.ListView
import android.widget.TextView
import android.os.Looper
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import vn.tormerel.app.R
import vn.tormerel.app.models.LocationGroup
import vn.tormerel.app.networks.ApiCallback
import vn.tormerel.app.presenters.PlaceGroupServicePresenter
import vn.tormerel.app.services.PlaceService
import vn.tormerel.app.services.awaitMain
import vn.tormerel.app.services.login.LoginClient

/** The signed-in user's groups as the server now holds them. */
fun serverGroups(): Array<LocationGroup> {
    var groups: Array<LocationGroup>? = null
    val token = LoginClient.getInstance(RuntimeEnvironment.getApplication()).tokenInfo!!.access_token
    PlaceService().getSavedLocationList("Bearer $token", object : ApiCallback<Array<LocationGroup>> {
        override fun onSuccess(data: Array<LocationGroup>?, message: String?) { groups = data }
        override fun onError(code: String, message: String?) { error(code) }
    })
    awaitMain { groups != null }
    return groups!!
}

/**
 * Waits, without running the main looper, until the server's group [id] (null once gone) meets
 * [done], and a little longer, so that the app's answer to that request is posted before what
 * comes next.
 */
fun awaitServerGroup(id: String, done: (LocationGroup?) -> Boolean) {
    val token = LoginClient.getInstance(RuntimeEnvironment.getApplication()).tokenInfo
    repeat(200) {
        val group = runCatching { runBlocking { PlaceGroupServicePresenter(PlaceService()).getPlaceGroupDetail(token, id) } }.getOrNull()
        if (done(group)) return Thread.sleep(300)
        Thread.sleep(20)
    }
    error("no answer")
}

fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

/** The item titled [title] of the popup menu showing, tapped. */
fun tapMenuItem(title: String) {
    val global = WindowManagerGlobal.getInstance()
    val list = global.viewRootNames.mapNotNull { global.getRootView(it) }.filter { it.isShown }
        .flatMap { all(it) }.filterIsInstance<ListView>().last()
    val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == title }
    list.performItemClick(null, position, 0)
}

private fun all(view: View): List<View> =
    listOf(view) + ((view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

/** The message of the alert showing (AlertUtils' ok and yes/no alerts). */
fun alertText(): String? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { d ->
    (d.findViewById<TextView>(R.id.content) ?: d.findViewById(R.id.contentDialog))?.text?.toString()
}

fun tapAlert(id: Int) {
    shadowOf(Looper.getMainLooper()).idle()
    ShadowDialog.getLatestDialog()!!.findViewById<View>(id).performClick()
}

fun Activity.string(id: Int): String = getString(id)
