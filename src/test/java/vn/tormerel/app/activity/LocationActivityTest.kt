/*
 * Checks LocationActivity's two ways of using the point under the map's centre: UPDATE returns it
 * as the activity result, while CREATE sends it on to the new-place form. open() starts the screen
 * with a start point and a ChooseLocationType, then reads the private map4D field by reflection.
 * It waits in real time until that field is set, because the field is still null when setup
 * returns. Each test moves the camera before tapping OK, so the result must come from the camera
 * and not from the start point.
 */
package vn.tormerel.app.activity

import android.app.Activity
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import vn.tormerel.app.R
import vn.tormerel.app.services.awaitMain
import vn.tormerel.app.services.realTime
import vn.tormerel.map.camera.MFCameraUpdateFactory
import vn.tormerel.map.core.Map4D
import vn.tormerel.types.MFLocationCoordinate

@RunWith(RobolectricTestRunner::class)
class LocationActivityTest {
    private val point = MFLocationCoordinate(21.0288, 105.8525)
    private val picked = MFLocationCoordinate(21.0300, 105.8500)

    private fun open(type: ChooseLocationType): Pair<LocationActivity, Map4D> {
        val activity = Robolectric.buildActivity(LocationActivity::class.java, LocationActivity.newIntent(RuntimeEnvironment.getApplication())
            .putExtra(LocationActivity.currentLocationKey, point)
            .putExtra(LocationActivity.chooseLocationTypeKey, type as android.os.Parcelable)).setup().get()
        val field = LocationActivity::class.java.getDeclaredField("map4D").apply { isAccessible = true }
        awaitMain(realTime) { field.get(activity) != null }
        return activity to field.get(activity) as Map4D
    }

    @Test
    fun updateStartsAtThePointAtZoom18AndOkReturnsTheCameraTarget() {
        val (activity, map) = open(ChooseLocationType.UPDATE)
        // The camera opens centred on the passed point at zoom 18.
        assertEquals(point, map.cameraPosition.target)
        assertEquals(18.0, map.cameraPosition.zoom, 0.0)
        // Moving the camera stands in for the user panning the map.
        map.moveCamera(MFCameraUpdateFactory.newCoordinate(picked))
        activity.findViewById<View>(R.id.locationOkButton).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(picked, shadowOf(activity).resultIntent.getParcelableExtra<MFLocationCoordinate>(LocationActivity.currentLocationKey))
    }

    @Test
    fun createForwardsTheCameraTargetToTheNewPlaceFormAndStays() {
        val (activity, map) = open(ChooseLocationType.CREATE)
        map.moveCamera(MFCameraUpdateFactory.newCoordinate(picked))
        activity.findViewById<View>(R.id.locationOkButton).performClick()
        val form = shadowOf(activity).nextStartedActivity
        assertEquals(SuggestAddNewPlaceActivity::class.java.name, form.component!!.className)
        // The form reads the target under the literal key mapCenterPositionKey, and the picker
        // stays open beneath it.
        assertEquals(picked, form.getParcelableExtra<MFLocationCoordinate>("mapCenterPositionKey"))
        assertFalse(activity.isFinishing)
    }
}
