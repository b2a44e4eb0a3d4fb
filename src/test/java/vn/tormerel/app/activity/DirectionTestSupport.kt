package vn.tormerel.app.activity

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.location.LocationManager
import androidx.recyclerview.widget.RecyclerView
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import vn.tormerel.app.models.Location
import vn.tormerel.app.models.Place
import vn.tormerel.app.services.awaitMain
import vn.tormerel.app.services.realTime
import vn.tormerel.app.utils.GPSLocation

val hoGuom = Place("p1", null, "Nhà hàng Hồ Gươm", "1 Lê Thái Tổ", Location(21.0288, 105.8525), null, null, null, null, false)
val here = Location(21.0245, 105.8412)

/** Location allowed and on, the device at [at], and the app's location service bound as Android does. */
fun deviceLocation(at: Location) {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    val manager = app.getSystemService(LocationManager::class.java)
    shadowOf(manager).setLocationEnabled(true)
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    shadowOf(manager).simulateLocation(android.location.Location(LocationManager.GPS_PROVIDER).apply {
        latitude = at.lat; longitude = at.lng; accuracy = 5f; time = System.currentTimeMillis()
    })
    val service = Robolectric.buildService(GPSLocation::class.java).create().get()
    val component = ComponentName(app, GPSLocation::class.java)
    shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(Intent().setComponent(component)))
}

/** The directions screen as a place's detail opens it: the place as destination, my location as start. */
fun directionFromPlaceDetail(): DirectionActivity {
    val intent = DirectionActivity.newIntent(RuntimeEnvironment.getApplication())
        .putExtra(DirectionActivity.destinationPointKey, hoGuom)
        .putExtra(DirectionActivity.startPointKey, true)
        .putExtra(DirectionActivity.myLocationKey, here)
    val activity = Robolectric.buildActivity(DirectionActivity::class.java, intent).setup().get()
    val panel = activity.findViewById<SlidingUpPanelLayout>(vn.tormerel.app.R.id.slideLayout)
    awaitMain(realTime) { activity.frame(); activity.listRoutesPolyline.size == 3 && panel.panelState == SlidingUpPanelLayout.PanelState.COLLAPSED }
    return activity
}

/** Draws the screen once, as Android does each frame: sliding panels move on while drawn. */
fun Activity.frame() {
    val root = window.decorView
    root.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), android.graphics.Bitmap.Config.ARGB_8888)))
}

/** The activity that [from] started last, set up with the intent it was started with. */
fun <T : Activity> started(from: Activity, type: Class<T>): Pair<T, Intent> {
    val intent = shadowOf(from).nextStartedActivityForResult?.intent ?: error("nothing started")
    require(intent.component?.className == type.name) { "started ${intent.component}" }
    return Robolectric.buildActivity(type, intent).setup().get() to intent
}

/** Taps row [position] of a list (laid out by row()). */
fun RecyclerView.tapRow(position: Int) = row(position).performClick()
