/*
 * Drives DirectionActivity under Robolectric against the servers that AppServers starts before
 * each test. The "Jobs" tests cover routes from a place detail, travel modes, choosing an
 * alternative, the step list, swapping the ends, failure and retry, 3D and the compass, my
 * location, choosing ends in Search, sharing a link, and navigation. The "Rules" tests cover empty
 * or bad input and location fixes. The selected route is the one polyline in listRoutesPolyline
 * drawn blue; the others are grey. Routes arrive from background calls, so most checks first wait
 * with awaitMain(realTime) until a condition holds.
 */
package vn.tormerel.app.activity

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import vn.tormerel.app.R
import vn.tormerel.app.fragments.DirectionMoreBottomSheetDialogFragment
import vn.tormerel.app.models.DirectionDataModel
import vn.tormerel.app.models.Location
import vn.tormerel.app.services.awaitMain
import vn.tormerel.app.services.realTime
import vn.tormerel.map.camera.MFCameraPosition
import vn.tormerel.map.camera.MFCameraUpdateFactory
import vn.tormerel.map.core.MFMapView
import vn.tormerel.map.core.tap
import vn.tormerel.stubs.AppServers
import vn.tormerel.stubs.MapServicesServer
import vn.tormerel.stubs.Response
import vn.tormerel.stubs.StubServer
import vn.tormerel.types.MFLocationCoordinate

// A phone's screen: the route fit leaves 170 px above the route for the header
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DirectionActivityTest {
    /**
     * These colours must match what DirectionActivity draws; selectedRoute and the colour lists
     * below compare against them exactly.
     */
    private val blue = Color.parseColor("#0000FF")
    private val grey = Color.parseColor("#B0BEC5")

    @Before
    fun servers() {
        AppServers.start()
    }

    private fun DirectionActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * single throws unless exactly one polyline is blue, so each use also checks that exactly one
     * route is selected.
     */
    private fun DirectionActivity.selectedRoute() = listRoutesPolyline.single { it.color == blue }

    // Jobs

    @Test
    fun aPlaceDetailOpensTheFastestRouteBlueWithTheOthersGreyAndTheirSteps() {
        val activity = directionFromPlaceDetail()
        // The answer gives three routes, and the first, the fastest, is the selected one.
        assertEquals(listOf(blue, grey, grey), activity.listRoutesPolyline.map { it.color })
        assertEquals("Vị trí của bạn", activity.text(R.id.startLocation))
        assertEquals("Nhà hàng Hồ Gươm", activity.text(R.id.endLocation))
        assertEquals("Đường nhanh nhất", activity.text(R.id.fastedRouteTextView))
        // Only the unit is checked; the number of minutes depends on the route answer.
        assertTrue(activity.text(R.id.carModeButton).endsWith("phút"))
        assertTrue(activity.findViewById<RecyclerView>(R.id.stepDetailRecycleView).adapter!!.itemCount >= 2)
        // The camera fits the route: both ends are on the map (the projection is in dp).
        val view = activity.findViewById<MFMapView>(R.id.mapDirect)
        val density = activity.resources.displayMetrics.density
        // latLngToScreenCoordinate gives dp, while the view's size is in pixels. Each point is
        // therefore multiplied by the density, 2 on this xhdpi screen. For example, x = 150 dp
        // becomes 300 px, which lies inside the 720 px wide view (360 dp).
        listOf(here, hoGuom.location!!).map { activity.map4D!!.projection.latLngToScreenCoordinate(MFLocationCoordinate(it.lat, it.lng)) }
            .forEach { assertTrue(it.x * density in 0f..view.width.toFloat() && it.y * density in 0f..view.height.toFloat()) }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.startNavigation).visibility)
    }

    @Test
    fun eachTravelModeAsksForItsOwnRoutes() {
        val activity = directionFromPlaceDetail()
        val car = activity.text(R.id.carModeButton)
        activity.findViewById<Button>(R.id.footModeButton).performClick()
        // The test waits for both the foot label and three polylines, so the foot answer must be
        // drawn and not the car routes still on screen.
        awaitMain(realTime) { activity.text(R.id.footModeButton).endsWith("phút") && activity.listRoutesPolyline.size == 3 }
        assertTrue(activity.findViewById<Button>(R.id.footModeButton).isSelected)
        assertFalse(activity.findViewById<Button>(R.id.carModeButton).isSelected)
        // Walking takes longer; the car button keeps its own time.
        assertTrue(activity.text(R.id.footModeButton).substringBefore(" ").toInt() > car.substringBefore(" ").toInt())
        assertEquals(car, activity.text(R.id.carModeButton))
    }

    @Test
    fun theNextRouteButtonAndATapOnAGreyRouteSelectAnAlternative() {
        val activity = directionFromPlaceDetail()
        // Keeps the points of the fastest route so that route can be recognised after the
        // selection moves away from it.
        val fastest = activity.selectedRoute().points
        activity.findViewById<Button>(R.id.nextRouteButton).performClick()
        // "Đường khác" is the label shown for a selected route that is not the fastest.
        assertEquals("Đường khác", activity.text(R.id.fastedRouteTextView))
        assertNotEquals(fastest, activity.selectedRoute().points)

        // A tap on the grey fastest route, where no other route runs, selects it again.
        val map = activity.map4D!!
        // Picks a point of the fastest route that is at least 150 m from every point of the other
        // routes, so a tap there can only hit the fastest one. first throws if no such point
        // exists.
        val alone = activity.listRoutesPolyline.first { it.points == fastest }.points.first { p ->
            activity.listRoutesPolyline.filter { it.points != fastest }.all { other -> other.points.none { it.distance(p) < 150 } }
        }
        val point = map.projection.latLngToScreenCoordinate(alone)
        val view = activity.findViewById<MFMapView>(R.id.mapDirect)
        val density = activity.resources.displayMetrics.density // the projection is in dp
        // The projection gives dp and tap takes pixels, hence the density factor again.
        view.tap(point.x * density, point.y * density)
        // The failure message gives the tap point, the view size and the index of the blue route,
        // to show where the tap landed.
        assertEquals("$point in ${view.width}x${view.height}, blue is route " +
            activity.listRoutesPolyline.indexOfFirst { it.color == blue }, "Đường nhanh nhất", activity.text(R.id.fastedRouteTextView))
        assertEquals(fastest, activity.selectedRoute().points)
    }

    @Test
    fun theStepButtonOpensTheStepListWithManeuversAndBack() {
        val activity = directionFromPlaceDetail()
        val panel = activity.findViewById<SlidingUpPanelLayout>(R.id.slideLayout)
        activity.findViewById<View>(R.id.stepDetailButton).performClick()
        awaitMain(realTime) { activity.frame(); panel.panelState == SlidingUpPanelLayout.PanelState.EXPANDED }
        // While the step list is open, the button reads "Xem bản đồ".
        assertEquals("Xem bản đồ", activity.text(R.id.stepDetailText))

        val list = activity.findViewById<RecyclerView>(R.id.stepDetailRecycleView)
        val adapter = list.adapter!!
        // Rows are created and bound by hand rather than laid out by the RecyclerView, so the
        // first and last steps can be checked whatever the list's height.
        val first = adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, 0) }.itemView
        val last = adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, adapter.itemCount - 1) }.itemView
        assertTrue(first.findViewById<TextView>(R.id.instructionTextView).text.isNotEmpty())
        assertTrue(first.findViewById<ImageView>(R.id.directionIcon).drawable != null)
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.distanceTextView).visibility)
        // The arrival has no distance or time of its own.
        assertEquals(View.GONE, last.findViewById<View>(R.id.distanceTextView).visibility)

        // With the panel open, back collapses it; the screen stays, as the check below shows.
        activity.onBackPressed()
        awaitMain(realTime) { activity.frame(); panel.panelState == SlidingUpPanelLayout.PanelState.COLLAPSED }
        assertFalse(activity.isFinishing)
    }

    @Test
    fun swapTurnsTheRouteAroundAndHidesNavigationAwayFromMyLocation() {
        val activity = directionFromPlaceDetail()
        val before = activity.selectedRoute().points
        // Swapping changes the labels at once, while the new routes need another request, so only
        // the routes are waited for.
        activity.findViewById<View>(R.id.swapDirection).performClick()
        assertEquals("Nhà hàng Hồ Gươm", activity.text(R.id.startLocation))
        assertEquals("Vị trí của bạn", activity.text(R.id.endLocation))
        awaitMain(realTime) { activity.listRoutesPolyline.size == 3 && activity.selectedRoute().points != before }
        // The new route begins within 5 m of the restaurant, which is now the start.
        assertTrue(activity.selectedRoute().points.first().distance(hoGuom.location!!.let { MFLocationCoordinate(it.lat, it.lng) }) < 5)
        // The navigation button is hidden once the start is no longer my location.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.startNavigation).visibility)
    }

    @Test
    fun aFailedRouteShowsTheErrorAndRetryAsksAgain() {
        // Every request to the map services host now answers 500, so the route call fails and the
        // error group shows.
        StubServer.route(MapServicesServer.HOST) { Response(500, "{\"message\":\"down\"}") }
        val intent = DirectionActivity.newIntent(RuntimeEnvironment.getApplication())
            .putExtra(DirectionActivity.destinationPointKey, hoGuom)
            .putExtra(DirectionActivity.startPointKey, true)
            .putExtra(DirectionActivity.myLocationKey, here)
        val activity = Robolectric.buildActivity(DirectionActivity::class.java, intent).setup().get()
        val error = activity.findViewById<View>(R.id.directionGetRouteErrorGroup)
        awaitMain(realTime) { error.visibility == View.VISIBLE }
        // The button panel is hidden while the error group is visible.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.buttonPanel).visibility)

        // After install() the retry is expected to bring back three routes, as the wait below
        // checks.
        MapServicesServer.install()
        activity.findViewById<View>(R.id.directionRetry).performClick()
        awaitMain(realTime) { activity.listRoutesPolyline.size == 3 }
        assertEquals(View.GONE, error.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.buttonPanel).visibility)
    }

    @Test
    fun theModeButtonTogglesThreeDAndTheCompassTurnsTheMapNorth() {
        val activity = directionFromPlaceDetail()
        val map = activity.map4D!!
        // 3D shows from zoom 17 on: the user zooms in on the route first.
        map.moveCamera(MFCameraUpdateFactory.zoomTo(18.0))
        // modeButton switches between 3D and 2D, and its text names the mode the next click would
        // switch to.
        activity.findViewById<Button>(R.id.modeButton).performClick()
        assertTrue(map.is3DMode)
        assertEquals("2D", activity.text(R.id.modeButton))
        activity.findViewById<Button>(R.id.modeButton).performClick()
        assertFalse(map.is3DMode)
        assertEquals("3D", activity.text(R.id.modeButton))

        // With the map turned to bearing 90, the compass icon turns to -90, the opposite way.
        map.moveCamera(MFCameraUpdateFactory.newCameraPosition(MFCameraPosition.Builder(map.cameraPosition).bearing(90.0).build()))
        val compass = activity.findViewById<ImageView>(R.id.directionCompassButton)
        awaitMain(realTime) { compass.rotation == -90f }
        // A click on the compass turns the map back to bearing 0 and the icon back to 0.
        compass.performClick()
        awaitMain(realTime) { map.cameraPosition.bearing == 0.0 }
        assertEquals(0f, compass.rotation, 0.01f)
    }

    @Test
    fun theMyLocationButtonMovesTheMapToMe() {
        deviceLocation(here)
        val activity = directionFromPlaceDetail()
        activity.findViewById<View>(R.id.myLocationButton).performClick()
        // Arrival within 1 m is accepted, since the camera target need not match the coordinate
        // bit for bit.
        awaitMain(realTime) { activity.map4D!!.cameraPosition.target.distance(MFLocationCoordinate(here.lat, here.lng)) < 1 }
    }

    @Test
    fun startAndEndChosenInSearchMyLocationAndASuggestion() {
        deviceLocation(here)
        val activity = Robolectric.buildActivity(DirectionActivity::class.java,
            DirectionActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get()
        // Waits until the activity knows the device location before any end is chosen.
        awaitMain(realTime) { activity.myLocation != null }

        activity.findViewById<View>(R.id.endLocation).performClick()
        val (search, searchIntent) = started(activity, SearchActivity::class.java)
        // With my location known, the end search is opened with the action that also offers my
        // location.
        assertEquals(SearchAction.GetEndLocationWithYourLocation, searchIntent.getSerializableExtra("searchAction"))
        search.findViewById<TextView>(R.id.searchEditText).text = "Hồ Gươm"
        val suggestions = search.findViewById<RecyclerView>(R.id.searchResultsView)
        awaitMain(realTime) { (suggestions.adapter?.itemCount ?: 0) > 0 }
        suggestions.tapRow(0)
        // Choosing a suggestion finishes Search, and the test passes its result back by hand with
        // receiveResult.
        assertTrue(search.isFinishing)
        shadowOf(activity).receiveResult(searchIntent, shadowOf(search).resultCode, shadowOf(search).resultIntent)
        assertEquals("Nhà hàng Hồ Gươm", activity.text(R.id.endLocation))

        activity.findViewById<View>(R.id.startLocation).performClick()
        val (search2, searchIntent2) = started(activity, SearchActivity::class.java)
        // locationLayout is my location as a choice, so the start becomes "Vị trí của bạn".
        search2.findViewById<View>(R.id.locationLayout).performClick()
        shadowOf(activity).receiveResult(searchIntent2, shadowOf(search2).resultCode, shadowOf(search2).resultIntent)
        assertEquals("Vị trí của bạn", activity.text(R.id.startLocation))
        // Routes are asked for once both ends are set, and the selected one begins within 5 m of
        // my location.
        awaitMain(realTime) { activity.listRoutesPolyline.size == 3 }
        assertTrue(activity.selectedRoute().points.first().distance(MFLocationCoordinate(here.lat, here.lng)) < 5)
    }

    @Test
    fun aRouteIsSharedAsALinkThatOpensItThroughHome() {
        val activity = directionFromPlaceDetail()
        activity.findViewById<Button>(R.id.bikeModeButton).performClick()
        awaitMain(realTime) { activity.text(R.id.bikeModeButton).endsWith("phút") }
        activity.findViewById<View>(R.id.directionMoreButton).performClick()
        // idle runs the posted work that shows the bottom sheet, so the sheet can then be found by
        // its "more" tag.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val sheet = activity.supportFragmentManager.findFragmentByTag("more") as DirectionMoreBottomSheetDialogFragment
        sheet.requireView().findViewById<View>(R.id.directionShareButton).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        // The chooser wraps the share intent; the shared text is the link itself.
        val link = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The last path segment of the link is the route as JSON, holding the places and the mode
        // name ("bike" after the bike mode was chosen).
        val data = Gson().fromJson(Uri.parse(link).lastPathSegment, DirectionDataModel::class.java)
        assertEquals(listOf(here, hoGuom.location), data.locs)
        assertEquals("bike", data.mode)

        // The link as the app's link host receives it
        val opened = Uri.parse(link).buildUpon().authority("links.example").build()
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(Intent.ACTION_VIEW, opened)).setup().get()
        // Home may start other screens first, so started intents are read until
        // DirectionActivity's appears; first throws if none does.
        val directionIntent = generateSequence { shadowOf(home).nextStartedActivity }
            .first { it.component?.className == DirectionActivity::class.java.name }
        val shared = Robolectric.buildActivity(DirectionActivity::class.java, directionIntent).setup().get()
        awaitMain(realTime) { shared.listRoutesPolyline.size == 3 }
        assertTrue(shared.findViewById<Button>(R.id.bikeModeButton).isSelected)
        // Both ends geocoded to the backend's nearest addresses
        assertTrue(shared.text(R.id.startLocation).isNotEmpty() && shared.text(R.id.startLocation) != "Vị trí của bạn")
        assertTrue(shared.text(R.id.endLocation).isNotEmpty())
    }

    @Test
    fun theStartNavigationButtonOpensTurnByTurnNavigationAndEndClosesIt() {
        deviceLocation(here)
        val activity = directionFromPlaceDetail()
        activity.findViewById<View>(R.id.startNavigation).performClick()
        val (navigation, intent) = started(activity, NavigationActivity::class.java)
        assertEquals(here, intent.getParcelableExtra<Location>(NavigationActivity.startLocationKey))
        // Route index 0 is passed on, because the fastest route is still the selected one.
        assertEquals(0, intent.getIntExtra(NavigationActivity.routeIndexKey, -1))
        awaitMain(realTime) { navigation.findViewById<View>(R.id.navigationLoading).visibility == View.GONE }
        val view = navigation.findViewById<View>(R.id.map4DAppNavigationView)
        val texts = allTexts(view)
        // The navigation view shows a figure ending in " left"; on failure, the message lists all
        // texts found.
        assertTrue(texts.toString(), texts.any { it.endsWith(" left") })
        // End is found by its text among all descendant buttons; single throws unless exactly one
        // matches.
        allViews(view).filterIsInstance<Button>().single { it.text == "End" }.performClick()
        assertTrue(navigation.isFinishing)
    }

    // Rules

    @Test
    fun swappingWithNoPlacesChosenDoesNothing() {
        val activity = Robolectric.buildActivity(DirectionActivity::class.java,
            DirectionActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get()
        // With neither end set, swapping leaves both null, the labels empty and no routes drawn.
        activity.findViewById<View>(R.id.swapDirection).performClick()
        assertNull(activity.startPlace)
        assertNull(activity.destinationPlace)
        assertEquals("", activity.text(R.id.startLocation))
        assertTrue(activity.listRoutesPolyline.isEmpty())
    }

    @Test
    fun sharedLinksWithTooFewPlacesOrAnUnknownModeAreIgnoredAndANullStartIsMyLocation() {
        fun open(data: DirectionDataModel): DirectionActivity {
            val intent = DirectionActivity.newIntent(RuntimeEnvironment.getApplication())
                .putExtra(DirectionActivity.directionDataFromAppLinkKey, Gson().toJson(data))
            return Robolectric.buildActivity(DirectionActivity::class.java, intent).setup().get()
        }
        // A link with only one place is too short, so it is ignored and no destination is set.
        val one = open(DirectionDataModel(listOf(hoGuom.location), "bike", 1))
        // "plane" matches no travel mode, so this link is ignored as well.
        val plane = open(DirectionDataModel(listOf(here, hoGuom.location), "plane", 1))
        // idle runs any posted work before the checks, so a late destination would show up here.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        listOf(one, plane).forEach {
            assertNull(it.destinationPlace)
            assertEquals("", it.text(R.id.endLocation))
        }

        // A stored last known location lets a null first place become my location.
        RuntimeEnvironment.getApplication().getSharedPreferences("lastKnownLocationPrefes", 0).edit()
            .putString("lastKnownLocationKey", Gson().toJson(here)).commit()
        val fromMe = open(DirectionDataModel(listOf(null, hoGuom.location), "foot", 0))
        awaitMain(realTime) { fromMe.listRoutesPolyline.size == 3 }
        // The null start became the stored location, and the foot mode from the link is selected.
        assertEquals(here, fromMe.startPlace!!.location)
        assertTrue(fromMe.findViewById<Button>(R.id.footModeButton).isSelected)
    }

    @Test
    fun aLocationFixReroutesAnEndThatIsMyLocationAndMovesMyMarker() {
        val activity = directionFromPlaceDetail()
        val moved = Location(21.0200, 105.8400)
        fun fix(at: Location) = activity.sendBroadcast(Intent("BROAD_CAST_LOCATION_SEND_MY_LOCATION")
            .setPackage(activity.packageName).putExtra("MY_LOCATION_OBJECT", Gson().toJson(at)).putExtra("location", at))
        // The first fix only places my marker; the routes drawn from the place detail stay.
        fix(here)
        awaitMain(realTime) { activity.myLocationMarker != null }
        // Routes are drawn and no refresh asked: the route stays.
        val before = activity.selectedRoute().points
        // With no refresh asked, a fix at another place moves the marker but leaves the selected
        // route unchanged.
        fix(moved)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(before, activity.selectedRoute().points)

        // Once a refresh is asked, the next fix reroutes from the moved point and clears the flag
        // again.
        activity.needRefreshRouteWhenChooseYourLocation = true
        fix(moved)
        awaitMain(realTime) { activity.listRoutesPolyline.size == 3 && activity.selectedRoute().points != before }
        assertEquals(moved, activity.startPlace!!.location)
        assertFalse(activity.needRefreshRouteWhenChooseYourLocation)
    }

    /**
     * Lists a view and all its descendants depth first, each parent before its children.
     */
    private fun allViews(view: View): List<View> =
        listOf(view) + ((view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { allViews(g.getChildAt(it)) } } ?: emptyList())

    private fun allTexts(view: View) = allViews(view).filterIsInstance<TextView>().map { it.text.toString() }
}
