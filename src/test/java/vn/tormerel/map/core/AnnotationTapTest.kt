/*
 * Checks how a tap on an MFMapView is dispatched among markers, polylines, circles and the map
 * itself. setUp gets a ready map and centres the camera on (21, 105.8) at zoom 15. It also draws a
 * short east-west line through the centre and registers listeners that each append a label to
 * taps; the map listener also keeps the tapped coordinate. Each test then adds or removes
 * annotations, taps screen points in dp around the centre's (200, 400), and compares the labels in
 * order.
 */
package vn.tormerel.map.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vn.tormerel.app.R
import vn.tormerel.map.annotations.MFBitmapDescriptorFactory
import vn.tormerel.map.annotations.MFCircle
import vn.tormerel.map.annotations.MFCircleOptions
import vn.tormerel.map.annotations.MFMarker
import vn.tormerel.map.annotations.MFMarkerOptions
import vn.tormerel.map.annotations.MFPolyline
import vn.tormerel.map.annotations.MFPolylineOptions
import vn.tormerel.map.camera.MFCameraUpdateFactory
import vn.tormerel.types.MFLocationCoordinate

/** The camera centre (21, 105.8) is at (200, 400); a horizontal route runs through it. */
@RunWith(RobolectricTestRunner::class)
class AnnotationTapTest {
    private val center = MFLocationCoordinate(21.0, 105.8)
    private lateinit var view: MFMapView
    private lateinit var map: Map4D
    private lateinit var route: MFPolyline
    /**
     * Labels appear in the order the listeners fired, and each test asserts the whole sequence.
     */
    private val taps = mutableListOf<String>()
    private var mapClick: MFLocationCoordinate? = null

    @Before
    fun setUp() {
        readyMap().let { view = it.first; map = it.second }
        map.moveCamera(MFCameraUpdateFactory.newCoordinateZoom(center, 15.0))
        // The line runs from 105.795 to 105.805 along latitude 21, so the camera centre is its
        // midpoint.
        route = map.addPolyline(MFPolylineOptions().add(MFLocationCoordinate(21.0, 105.795))
            .add(MFLocationCoordinate(21.0, 105.805)).width(5f).color("#0000FF"))
        map.setOnPolylineClickListener(object : Map4D.OnPolylineClickListener {
            // The tapped line is compared with route, so a tap on any other line gets a different
            // label.
            override fun onPolylineClick(polyline: MFPolyline?) { taps.add(if (polyline == route) "route" else "other line") }
        })
        map.setOnMarkerClickListener(object : Map4D.OnMarkerClickListener {
            // Returning true marks the marker tap as handled.
            override fun onMarkerClick(marker: MFMarker?): Boolean { taps.add("marker"); return true }
        })
        map.setOnCircleClickListener(object : Map4D.OnCircleClickListener {
            override fun onCircleClick(circle: MFCircle?) { taps.add("circle") }
        })
        map.setOnMapClickListener(object : Map4D.OnMapClickListener {
            override fun onMapClick(point: MFLocationCoordinate) { taps.add("map"); mapClick = point }
        })
    }

    @Test
    fun tapGoesToTheTopAnnotationUnderItElseToTheMap() {
        // The pin's bottom centre is on the route's middle: above the route it takes the tap.
        map.addMarker(MFMarkerOptions().position(center).anchor(0.5f, 1f).zIndex(1f)
            .icon(MFBitmapDescriptorFactory.fromResource(R.drawable.ic_marker_red_44dp)))
        // 2 dp above the centre is on the pin, which lies over the route, so only the marker is
        // recorded.
        view.tap(200f, 398f)
        // 3 dp below the centre is off the pin, so the route takes the tap.
        view.tap(200f, 403f)
        // One degree of longitude is about 23,302 dp here, so the line reaches about 116 dp each
        // side of x 200. At x 280, a tap 10 dp below the line still hits it, and one 40 dp below
        // falls to the map.
        view.tap(280f, 410f)
        view.tap(280f, 440f)
        assertEquals(listOf("marker", "route", "route", "map"), taps)
        val point = mapClick!!
        // 80 dp east and 40 dp south at zoom 15 (256 * 2^15 dp around the world).
        assertEquals(105.8 + 80 * 360.0 / (256 * 32768), point.longitude, 1e-7)
        // Screen y grows southwards, so a tap 40 dp down gives a lower latitude than the centre.
        assertTrue(point.latitude < 21.0)
    }

    @Test
    fun removedAnnotationsNoLongerTakeTaps() {
        // The marker is added and removed at once, leaving the route to take the centre tap.
        map.addMarker(MFMarkerOptions().position(center).zIndex(1f)).remove()
        view.tap(200f, 400f)
        // With the route gone, the same tap falls through to the map.
        route.remove()
        view.tap(200f, 400f)
        map.addPolyline(MFPolylineOptions().add(center).add(MFLocationCoordinate(21.0, 105.805)))
        // clear also removes annotations added after setUp, here the new line from the centre, so
        // the tap goes to the map.
        map.clear()
        view.tap(200f, 400f)
        assertEquals(listOf("route", "map", "map"), taps)
    }

    @Test
    fun circleIsHitWithinItsRadiusOnTheGround() {
        // The route is removed so that only the circle and the map can take these taps.
        route.remove()
        // One degree of latitude is 111.2 km on the mean-radius sphere.
        assertEquals(111_195.0, center.distance(MFLocationCoordinate(22.0, 105.8)), 1.0)
        // At zoom 15 and latitude 21 one dp is about 4.46 m: 20 dp is 89 m, 25 dp is 111 m.
        map.addCircle(MFCircleOptions().center(center).radius(100.0))
        // The hit is judged by distance on the ground against the 100 m radius: 20 dp south hits
        // the circle, and 25 dp south misses it.
        view.tap(200f, 420f)
        view.tap(200f, 425f)
        assertEquals(listOf("circle", "map"), taps)
    }
}
