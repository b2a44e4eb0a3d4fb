package vn.tormerel.map.core

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewConfiguration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A 400 by 800 map view (density 1, so pixels are dp) and its map, handed over by getMapAsync. */
fun readyMap(): Pair<MFMapView, Map4D> {
    val view = MFMapView(RuntimeEnvironment.getApplication())
    view.layout(0, 0, 400, 800)
    var map: Map4D? = null
    view.getMapAsync(object : OnMapReadyCallback {
        override fun onMapReady(map4D: Map4D) {
            map = map4D
        }
    })
    shadowOf(Looper.getMainLooper()).idle()
    return view to map!!
}

/** A finger down and up at (x, y), then the wait that tells a single tap from a double tap. */
fun MFMapView.tap(x: Float, y: Float) {
    val time = SystemClock.uptimeMillis()
    dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
    dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100L))
}
