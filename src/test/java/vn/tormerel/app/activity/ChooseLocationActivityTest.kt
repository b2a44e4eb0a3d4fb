/*
 * Tests the screen where the user picks a point by moving the map under a fixed centre pin. The
 * first test starts at SearchActivity's choose-on-map button, goes through ChooseLocationActivity
 * and back, and checks the starting camera, the returned Location, and that Search finishes with a
 * named AddressDetail. The second test opens the screen without a point and checks the zoom and
 * the cancel. The tests read the private map4D field by reflection and wait until that read stops
 * failing.
 */
package vn.tormerel.app.activity

import android.app.Activity
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import vn.tormerel.app.R
import vn.tormerel.app.models.AddressDetail
import vn.tormerel.app.models.Location
import vn.tormerel.app.services.awaitMain
import vn.tormerel.app.services.realTime
import vn.tormerel.map.camera.MFCameraUpdateFactory
import vn.tormerel.map.core.Map4D
import vn.tormerel.stubs.AppServers
import vn.tormerel.types.MFLocationCoordinate

@RunWith(RobolectricTestRunner::class)
class ChooseLocationActivityTest {
    /**
     * If map4D is not yet set, get returns null and the cast throws. The awaitMain loops below
     * wrap this call in runCatching and use that failure as their signal to keep waiting.
     */
    private fun ChooseLocationActivity.map(): Map4D =
        ChooseLocationActivity::class.java.getDeclaredField("map4D").apply { isAccessible = true }.get(this) as Map4D

    @Test
    fun chooseOnMapFromSearchStartsAtThePointAtZoom17AndOkReturnsTheCameraTarget() {
        // Search names the chosen point through the servers AppServers starts, so they must run
        // before Search opens.
        AppServers.start()
        val search = Robolectric.buildActivity(SearchActivity::class.java, SearchActivity.newIntent(RuntimeEnvironment.getApplication())
            .putExtra(SearchActivity.searchActionKey, SearchAction.GetEndLocation)
            .putExtra("location", here)).setup().get()
        search.findViewById<View>(R.id.chooseOnMap).performClick()
        val (choose, intent) = started(search, ChooseLocationActivity::class.java)
        // Waits in real time until map4D can be read, i.e. until the map has been set up.
        awaitMain(realTime) { runCatching { choose.map() }.isSuccess }
        assertEquals("Chọn điểm đến", choose.findViewById<TextView>(R.id.titleTextView).text.toString())
        // The camera starts exactly on the Location that Search passed on as its "location" extra,
        // at zoom 17.
        assertEquals(MFLocationCoordinate(here.lat, here.lng), choose.map().cameraPosition.target)
        assertEquals(17.0, choose.map().cameraPosition.zoom, 0.0)

        // The user drags the map under the centre pin, then OK
        val picked = MFLocationCoordinate(21.0288, 105.8525)
        choose.map().moveCamera(MFCameraUpdateFactory.newCoordinate(picked))
        choose.findViewById<View>(R.id.okButton).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(choose).resultCode)
        // The result carries the camera target as a Location, so moving the camera is all the
        // user's pick amounts to. Here (21.0288, 105.8525) comes back as Location(21.0288,
        // 105.8525).
        assertEquals(Location(picked.latitude, picked.longitude), shadowOf(choose).resultIntent.getParcelableExtra<Location>("location"))

        // Search names the point and hands it on to the directions screen
        shadowOf(search).receiveResult(intent, shadowOf(choose).resultCode, shadowOf(choose).resultIntent)
        // Search finishes by itself once it has named the point, so the test waits for isFinishing
        // instead of a fixed time.
        awaitMain(realTime) { search.isFinishing }
        val result = shadowOf(search).resultIntent
        assertEquals(SearchAction.GetEndLocation, result.getSerializableExtra(SearchActivity.searchActionKey))
        // The name comes from the server's answer, so the test only checks that it is not empty.
        assertTrue(result.getParcelableExtra<AddressDetail>(SearchActivity.addressDetailKey)!!.name!!.isNotEmpty())
    }

    @Test
    fun withoutAPointOnlyTheZoomIsSetAndBackCancels() {
        val choose = Robolectric.buildActivity(ChooseLocationActivity::class.java,
            ChooseLocationActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get()
        awaitMain(realTime) { runCatching { choose.map() }.isSuccess }
        // Zoom 17 is set even when no point is given; the target is not checked here.
        assertEquals(17.0, choose.map().cameraPosition.zoom, 0.0)
        choose.findViewById<View>(R.id.backButton).performClick()
        // Back gives RESULT_CANCELED and finishes the screen without returning a location.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(choose).resultCode)
        assertTrue(choose.isFinishing)
    }
}
