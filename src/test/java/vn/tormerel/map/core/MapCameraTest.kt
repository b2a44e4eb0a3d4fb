package vn.tormerel.map.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vn.tormerel.map.camera.MFCameraPosition
import vn.tormerel.map.camera.MFCameraUpdateFactory
import vn.tormerel.types.MFLocationCoordinate

@RunWith(RobolectricTestRunner::class)
class MapCameraTest {
    private val hanoi = MFLocationCoordinate(21.0285, 105.8542)

    @Test
    fun readyMapMovesToAPointAndZoomToKeepsIt() {
        val (_, map) = readyMap()
        map.moveCamera(MFCameraUpdateFactory.newCoordinateZoom(hanoi, 17.0))
        map.moveCamera(MFCameraUpdateFactory.zoomTo(15.0))
        assertEquals(hanoi, map.cameraPosition.target)
        assertEquals(15.0, map.cameraPosition.zoom, 0.0)
    }

    @Test
    fun cameraIsClampedToZoomPreferencesAndTiltRange() {
        val (_, map) = readyMap()
        map.setMinZoomPreference(5.0)
        map.setMaxZoomPreference(15.0)
        val camera = MFCameraPosition.Builder().target(hanoi)
        map.moveCamera(MFCameraUpdateFactory.newCameraPosition(camera.zoom(20.0).tilt(80.0).build()))
        assertEquals(15.0, map.cameraPosition.zoom, 0.0)
        assertEquals(MapConstants.MAX_TILT.toDouble(), map.cameraPosition.tilt, 0.0)
        map.moveCamera(MFCameraUpdateFactory.newCameraPosition(camera.zoom(2.0).tilt(-10.0).build()))
        assertEquals(5.0, map.cameraPosition.zoom, 0.0)
        assertEquals(MapConstants.MIN_TILT.toDouble(), map.cameraPosition.tilt, 0.0)
    }

    @Test
    fun boundsFitTheViewLessPaddingWithTheirMiddleInTheMiddleOfWhatIsLeft() {
        val (_, map) = readyMap()
        val southWest = MFLocationCoordinate(21.00, 105.80)
        val northEast = MFLocationCoordinate(21.05, 105.83)
        val bounds = MFCoordinateBounds.Builder().include(northEast).include(southWest).build()
        // left 10, top 170, right 10, bottom 150 leave x 10..390 and y 170..650 of 400 by 800
        val camera = map.getCameraPositionForBounds(bounds, 10, 170, 10, 150)
        map.moveCamera(MFCameraUpdateFactory.newCameraPosition(camera))

        val sw = map.projection.latLngToScreenCoordinate(southWest)
        val ne = map.projection.latLngToScreenCoordinate(northEast)
        assertTrue(sw.x >= 9 && ne.x <= 391 && ne.y >= 169 && sw.y <= 651)
        // Tight in one direction: the taller-than-wide box fills the height.
        assertEquals(480.0, (sw.y - ne.y).toDouble(), 1.0)
        assertEquals(200.0, (sw.x + ne.x) / 2.0, 1.0)
        assertEquals(410.0, (sw.y + ne.y) / 2.0, 1.0)

        val point = MFCoordinateBounds.Builder().include(hanoi).build()
        assertEquals(MapConstants.MAXIMUM_ZOOM.toDouble(), map.getCameraPositionForBounds(point, 20).zoom, 0.0)
    }
}
