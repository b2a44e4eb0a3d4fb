/*
 * Robolectric tests drive the discovery screen of HomeActivity from the app's own start, then act
 * the way a user or a returning screen would and check what the fragment shows or starts. startApp
 * builds IntroSliderActivity with the intro already marked as seen and builds HomeActivity from
 * the intent the intro starts, so the controller, and through it home and fragment, exist only
 * after it runs. searchReturns fakes SearchActivity: it taps the search bar, takes the started
 * request and sends a result back to home. The helpers are internal so that PlaceDetailSheetTest
 * can reuse this class as its fixture.
 */
package vn.tormerel.app.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import vn.tormerel.app.AppData
import vn.tormerel.app.R
import vn.tormerel.app.activity.CategoryListActivity
import vn.tormerel.app.activity.ContentContributionActivity
import vn.tormerel.app.activity.DirectionActivity
import vn.tormerel.app.activity.HomeActivity
import vn.tormerel.app.activity.IntroSliderActivity
import vn.tormerel.app.activity.NavigationActivity
import vn.tormerel.app.activity.SaveToGroupActivity
import vn.tormerel.app.activity.SearchActivity
import vn.tormerel.app.activity.VR360ViewerActivity
import vn.tormerel.app.activity.updateCheckedToday
import vn.tormerel.app.models.Location
import vn.tormerel.app.models.LocationGroup
import vn.tormerel.app.models.LocationInfos
import vn.tormerel.app.models.Map4DBasePlace
import vn.tormerel.app.models.Place
import vn.tormerel.app.services.awaitMain
import vn.tormerel.app.services.realTime
import vn.tormerel.app.services.login.LoginClient
import vn.tormerel.app.services.signInRedirect
import vn.tormerel.stubs.AppServers

/**
 * The qualifiers fix the screen at 360 by 640 dp at xhdpi, so sheets and lists measure the same
 * way in every run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DiscoveryFragmentTest {
    /**
     * The Robolectric application; shared preferences, broadcasts and LoginClient all go through
     * it.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set only in startApp; reading home or fragment before it runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var controller: org.robolectric.android.controller.ActivityController<HomeActivity>
    /**
     * Both getters read through the controller on each call, so they follow whatever activity
     * startApp last built.
     */
    internal val home get() = controller.get()
    internal val fragment get() = home.discoveryFragment

    /**
     * Runs before every test, and the order matters: servers and static state are reset before any
     * activity is built.
     */
    @Before
    fun startApp() {
        AppServers.start()
        // Clears the dialog flag that AlertUtils holds before any screen starts.
        vn.tormerel.app.utils.AlertUtils.setDialogShowing(false)
        AppData.clearMyLocationData()
        // From the app's start: the intro, already seen once, opens Home.
        app.getSharedPreferences("introPrefes", Context.MODE_PRIVATE).edit().putBoolean("shownIntroSlider", true).commit()
        updateCheckedToday()
        // With shownIntroSlider committed as true, the intro starts Home, and nextStartedActivity
        // hands over exactly the intent it sent.
        val intro = Robolectric.buildActivity(IntroSliderActivity::class.java).setup().get()
        controller = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(intro).nextStartedActivity).setup()
        // Tests touch the map, so setup does not return until the fragment has a map4D.
        awaitMain(realTime) { fragment.map4D != null }
    }

    /**
     * requireView throws if the fragment has no view yet.
     */
    internal fun view(id: Int): View = fragment.requireView().findViewById(id)
    internal fun text(id: Int) = (view(id) as TextView).text.toString()
    private fun sheetState(id: Int) = BottomSheetBehavior.from(view(id)).state
    /**
     * Any state but HIDDEN counts, so a collapsed sheet and an expanded sheet both read as shown.
     */
    internal fun shown(id: Int) = sheetState(id) != BottomSheetBehavior.STATE_HIDDEN
    /**
     * Null when there is no dialog, when the latest one is not showing, or when it has no
     * R.id.content view; dialogs built around R.id.contentDialog must be read directly.
     */
    internal fun dialogText(): String? =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(R.id.content)?.text?.toString()

    /** What SearchActivity hands back, delivered as the app gets it. */
    internal fun searchReturns(data: Intent) {
        view(R.id.discoverySearchBar).performClick()
        // nextStartedActivityForResult removes the request from the queue, so each call of
        // searchReturns consumes the request made by its own tap.
        val started = shadowOf(home).nextStartedActivityForResult
        assertEquals(SearchActivity::class.java.name, started.intent.component!!.className)
        // receiveResult sends RESULT_OK and data to home for that request, which is how the result
        // reaches the fragment.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, data)
    }

    internal fun openP1() {
        // Only id, name and location are set, so the phone, website, tabs and VR360 checks below
        // depend on the detail the fragment loads for id p1.
        val p1 = Place("p1", null, "Nhà hàng Hồ Gươm", null, Location(21.029, 105.852), null, null, null, null)
        searchReturns(Intent().putExtra(SearchActivity.placeKey, p1).putExtra(SearchActivity.smartCodeKey, ""))
        // Both conditions are needed: the detail type is set before the sheet finishes showing.
        awaitMain(realTime) { fragment.destinationPlaceDetail is Map4DBasePlace.PlaceDetail && shown(R.id.placeDetailBottomSheet) }
    }

    private fun signIn() {
        // Signs in by handing home a VIEW intent built from signInRedirect, then waits for the
        // user info and for p1's group ids, so callers do not race the profile and groups loading.
        controller.newIntent(Intent(Intent.ACTION_VIEW, signInRedirect("an", "an123")))
        awaitMain(realTime) { LoginClient.getInstance(app).userInfo != null && AppData.getGroupIds("p1").isNotEmpty() }
    }

    @Test
    fun aPickedSuggestionOpensItsDetailWithTabsAndButtons() {
        openP1()
        assertEquals("Nhà hàng Hồ Gươm", text(R.id.placeDetailName))
        val tabs = view(R.id.placeDetailTabLayout) as TabLayout
        assertEquals(listOf("Tổng quan", "Chi tiết", "Ảnh"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(View.VISIBLE, view(R.id.placeDetailVR360Button).visibility)
        assertEquals(View.VISIBLE, view(R.id.placeDetailImageList).visibility)

        // Each of the following calls starts one activity, and nextStartedActivity pops it, so
        // every assertion reads the intent its own call started.
        fragment.onPhoneNumberClick()
        assertEquals("tel:02438250000", shadowOf(home).nextStartedActivity.dataString)
        fragment.onWebsiteClick()
        assertEquals("https://hoguom.example", shadowOf(home).nextStartedActivity.dataString)
        fragment.onShare()
        // The started intent is a chooser; the share intent itself sits in EXTRA_INTENT.
        val share = shadowOf(home).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("place/detail/p1"))
        fragment.startDirectionScreen()
        val direction = shadowOf(home).nextStartedActivity
        assertEquals(DirectionActivity::class.java.name, direction.component!!.className)
        assertEquals("p1", direction.getParcelableExtra<Place>(DirectionActivity.destinationPointKey)!!.id)
        fragment.onVR360ButtonClick()
        // The VR360 viewer starts later, so the test peeks without consuming until it shows up and
        // only then takes it.
        awaitMain(realTime) { shadowOf(home).peekNextStartedActivity()?.component?.className == VR360ViewerActivity::class.java.name }
        assertEquals("https://vr.example/p1", shadowOf(home).nextStartedActivity.getStringExtra(VR360ViewerActivity.urlKey))

        home.onBackPressed()
        // Idling the main looper runs the pending back handling before the sheet state is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(shown(R.id.placeDetailBottomSheet))
    }

    @Test
    fun anArticleOpensInTheHtmlViewer() {
        val p2 = Place("p2", "o1", "Cà phê Tràng Tiền", null, Location(21.0246, 105.8554), null, null, null, null)
        searchReturns(Intent().putExtra(SearchActivity.placeKey, p2).putExtra(SearchActivity.smartCodeKey, ""))
        awaitMain(realTime) { (fragment.destinationPlaceDetail as? Map4DBasePlace.PlaceDetail)?.id == "p2" }
        val tabs = view(R.id.placeDetailTabLayout) as TabLayout
        // p2 has a different tab set from p1, with Ảnh second and Bài viết third, and no VR360
        // button.
        assertEquals(listOf("Tổng quan", "Ảnh", "Bài viết"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(View.GONE, view(R.id.placeDetailVR360Button).visibility)

        (view(R.id.placeDetailViewPager) as ViewPager2).setCurrentItem(2, false)
        lateinit var articles: RecyclerView
        // Polls until the article tab fragment exists, has a view and has bound row 0; `also`
        // keeps hold of the list for the click below.
        awaitMain(realTime) {
            fragment.childFragmentManager.fragments.filterIsInstance<ArticleTabFragment>().firstOrNull()?.view
                ?.findViewById<RecyclerView>(R.id.articleTabListView)?.also { articles = it }?.findViewHolderForAdapterPosition(0) != null
        }
        articles.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val viewer = shadowOf(home).nextStartedActivity
        assertEquals("Chuyện cà phê phố cổ", viewer.getStringExtra(vn.tormerel.app.activity.titleDataKey))
        assertEquals("<p>Cà phê trứng ra đời năm 1946.</p>", viewer.getStringExtra(vn.tormerel.app.activity.htmlDataKey))
    }

    @Test
    fun aTextSearchListsPagedResultsWithPinsAndNothingFoundSaysNoResult() {
        searchReturns(Intent().putExtra(SearchActivity.textSearchKey, "Cà phê"))
        awaitMain(realTime) { shown(R.id.placeTypesBottomSheet) }
        assertEquals("Cà phê", text(R.id.discoverySearchText))
        // poiOfTypeList holds the pins for the results, here 2 of them.
        assertEquals(2, fragment.poiOfTypeList.size)
        assertEquals(View.GONE, view(R.id.collapseLayout).visibility)

        // A query that matches nothing shows the noResult dialog rather than the list sheet.
        searchReturns(Intent().putExtra(SearchActivity.textSearchKey, "không có nơi nào"))
        awaitMain(realTime) { dialogText() != null }
        assertEquals(home.getString(R.string.noResult), dialogText())
    }

    @Test
    fun rowsRecycledFromSearchesWithoutAFixShowTheirDistanceOnceThereIsOne() {
        val list = view(R.id.placeTypesList) as RecyclerView
        // Sorting the ids makes the wait independent of the order the results come back in.
        fun search(text: String, ids: List<String>) {
            searchReturns(Intent().putExtra(SearchActivity.textSearchKey, text))
            awaitMain(realTime) { fragment.placeOfTypeList.mapNotNull { it.id }.sorted() == ids }
            // A forced measure and layout makes the list bind holders for the new results, so the
            // rows are reused from one search to the next.
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST))
            list.layout(0, 0, list.measuredWidth, list.measuredHeight)
        }
        // The first two searches run with no location fix yet, so the rows they bind have no
        // distance.
        search("Cà phê", listOf("p2", "p7"))
        search("Nhà hàng", listOf("p1", "p6"))
        // The fix is delivered as a broadcast with this action and a Gson JSON extra, and idling
        // the looper runs the receiver.
        app.sendBroadcast(Intent("BROAD_CAST_LOCATION_SEND_MY_LOCATION").setPackage(app.packageName)
            .putExtra("MY_LOCATION_OBJECT", Gson().toJson(Location(21.03, 105.85))))
        shadowOf(Looper.getMainLooper()).idle()
        // This third search reuses rows bound before the fix; the assertion checks that they now
        // show a distance.
        search("Cà phê", listOf("p2", "p7"))
        val rows = (0..1).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        assertEquals(listOf(View.VISIBLE, View.VISIBLE),
            rows.map { (it.findViewById<View>(R.id.onePhotoDistance) ?: it.findViewById(R.id.noPhotoDistance)).visibility })
    }

    @Test
    fun categoryShortcutsSearchByTypeAndMoreOpensTheFilterableList() {
        val shortcuts = view(R.id.placeTypeShortcutList) as RecyclerView
        // The shortcut at position 1 searches by its type and lists p3 and p8.
        shortcuts.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        awaitMain(realTime) { shown(R.id.placeTypesBottomSheet) }
        assertEquals(listOf("p3", "p8"), fragment.placeOfTypeList.mapNotNull { it.id }.sorted())

        // Back hides the types sheet before the next shortcut is tapped.
        home.onBackPressed()
        // The shortcut at position 5 opens CategoryListActivity for a result rather than
        // searching.
        shortcuts.findViewHolderForAdapterPosition(5)!!.itemView.performClick()
        val started = shadowOf(home).nextStartedActivityForResult
        val more = Robolectric.buildActivity(CategoryListActivity::class.java, started.intent).setup().get()
        val list = more.findViewById<RecyclerView>(R.id.categoryList)
        // Six categories before the filter; the unaccented query truong narrows them to one, which
        // becomes Trường học below.
        awaitMain(realTime) { list.adapter!!.itemCount == 6 }
        more.findViewById<EditText>(R.id.categorySearchEditText).setText("truong")
        awaitMain(realTime) { list.adapter!!.itemCount == 1 }
        // measure(0, 0) passes UNSPECIFIED specs, then a fixed 720 by 1280 layout binds the holder
        // at row 0.
        list.measure(0, 0); list.layout(0, 0, 720, 1280)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The chooser's result code and intent go back to home by hand, matched to the original
        // request.
        shadowOf(home).receiveResult(started.intent, shadowOf(more).resultCode, shadowOf(more).resultIntent)
        awaitMain(realTime) { fragment.placeOfTypeList.mapNotNull { it.id } == listOf("p4") }
        assertEquals("Trường học", text(R.id.discoverySearchText))
    }

    @Test
    fun aTapOnTheMapDropsAPinWithItsAddress() {
        val map = view(R.id.discoveryMapView)
        val time = SystemClock.uptimeMillis()
        // A DOWN and an UP at the same point 50 ms apart form a single tap.
        map.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 300f, 500f, 0))
        map.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 300f, 500f, 0))
        // Moves the main looper's clock on by 400 ms so that work the tap posted with a delay
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400))
        awaitMain(realTime) { shown(R.id.droppedPinBottomSheet) && text(R.id.droppedPinAddress).isNotEmpty() }
        assertTrue(text(R.id.droppedPinAddress).contains("Hà Nội"))
        // A dropped pin is held as LocationInfoDetail, not as PlaceDetail.
        assertTrue(fragment.destinationPlaceDetail is Map4DBasePlace.LocationInfoDetail)
    }

    @Test
    fun smartCodesShowTheirPlaceSavedByItsAddressAndAnUnknownOneSaysSo() {
        home.showSmartCodePlace("NOTACODE!!")
        awaitMain(realTime) { dialogText() != null }
        assertEquals(home.getString(R.string.errorSmartCodeNotMatch), dialogText())
        // Dismissed so that the later dialogText checks do not read this error again.
        ShadowDialog.getLatestDialog().dismiss()

        // Fetches the real smart code for these coordinates rather than fixing one in the test.
        val code = kotlinx.coroutines.runBlocking {
            vn.tormerel.app.services.SmartCodeService().searchLocation("21.0290,105.8520").result!!.smartCode!!
        }
        home.showSmartCodePlace(code)
        awaitMain(realTime) { shown(R.id.droppedPinBottomSheet) }
        assertTrue(text(R.id.droppedPinAddress).endsWith("Hà Nội"))

        // Sign-in comes before the save tap; saving while signed out shows the login alert
        // instead, as the save test checks.
        signIn()
        view(R.id.droppedPinSaveButton).performClick()
        val save = shadowOf(home).nextStartedActivityForResult.intent
        // The location handed to SaveToGroupActivity is named after the address the sheet shows.
        assertEquals(text(R.id.droppedPinAddress), save.getParcelableExtra<LocationInfos>(SaveToGroupActivity.saveLocationKey)!!.name)
    }

    @Test
    fun signInLoadsProfileAndGroupsWhichShowOnTheMapAndSignOutClearsThem() {
        signIn()
        assertEquals("Nguyễn Văn An", home.findViewById<TextView>(R.id.navProfileName).text.toString())
        // Only the id and name are set; the places shown on the map are the ones linked to g1.
        val group = LocationGroup("g1", null, null, "Yêu thích", null, null, null, null)
        home.showListOnMap(group)
        awaitMain(realTime) { placesOnMapCount() == 3 }
        home.hideListOnMap()
        // hideListOnMap empties the list without any wait.
        assertEquals(0, placesOnMapCount())

        fragment.logout()
        awaitMain(realTime) { LoginClient.getInstance(app).tokenInfo == null }
        // Signing out also clears the group ids that sign-in loaded.
        assertTrue(AppData.getGroupIds("p1").isEmpty())
    }

    private fun placesOnMapCount(): Int = fragment.placesOnMapPOIList.size

    @Test
    fun saveAsksToSignInThenOpensSaveToGroupAndContributionsOpenAnEditInTheSheet() {
        openP1()
        fragment.savePlace(null, false)
        // The login alert puts its text in R.id.contentDialog, which dialogText does not read, so
        // it is read here directly.
        assertEquals(home.getString(R.string.loginAlert),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.contentDialog).text.toString())

        signIn()
        fragment.savePlace(null, false)
        val save = shadowOf(home).nextStartedActivityForResult.intent
        assertEquals(SaveToGroupActivity::class.java.name, save.component!!.className)
        assertEquals("p1", save.getStringExtra(SaveToGroupActivity.placeIdKey))

        home.discoveryFragment.openContentContributionScreen()
        val started = shadowOf(home).nextStartedActivityForResult
        assertEquals(ContentContributionActivity::class.java.name, started.intent.component!!.className)
        // Only the id e2 is set; the test waits below until the sheet holds an edit with a
        // filled-in name.
        val edit = Map4DBasePlace.PlaceEditModel("e2", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null)
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(ContentContributionActivity.placeEditModelKey, edit))
        awaitMain(realTime) { (fragment.destinationPlaceDetail as? Map4DBasePlace.PlaceEditModel)?.name == "Quán bún chả Hàng Mành" }
        assertTrue(shown(R.id.placeDetailBottomSheet))
    }

    @Test
    fun myLocationFixPutsItsMarkerAndNavigationWaitsForTheFirstFix() {
        openP1()
        // Location permissions are granted before navigation is requested.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        fragment.startNavigationScreen()
        // With no fix yet, navigation is only flagged, not started.
        assertTrue(fragment.needStartFromMyLocationToDestination)
        // The fix as GPSLocation broadcasts it.
        app.sendBroadcast(Intent("BROAD_CAST_LOCATION_SEND_MY_LOCATION").setPackage(app.packageName)
            .putExtra("MY_LOCATION_OBJECT", Gson().toJson(Location(21.03, 105.85))))
        // Idling the looper delivers the broadcast; the fix then sets myLocation, places the
        // marker and starts the pending navigation.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Location(21.03, 105.85), fragment.myLocation)
        assertNotNull(fragment.myLocationMarker)
        val navigation = shadowOf(home).nextStartedActivity
        assertEquals(NavigationActivity::class.java.name, navigation.component!!.className)
        // The destination is p1's location from openP1.
        assertEquals(Location(21.029, 105.852), navigation.getParcelableExtra<Location>("destinationKey"))
    }

    @Test
    fun threeDModeShowsItsZoomNoticeUntilTheBoxIsTicked() {
        // The FAB turns 3D mode on, and the notice shows at once.
        home.findViewById<View>(R.id.homeFABButton).performClick()
        assertTrue(fragment.map4D!!.is3DMode())
        // zoom 17 < 18
        assertEquals(home.getString(R.string.discoveryZoomNotice3D), dialogText())
        // Confirming without the box ticked keeps the notice on: two more taps, to 2D and back to
        // 3D, bring it back.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm_button).performClick()
        home.findViewById<View>(R.id.homeFABButton).performClick()
        home.findViewById<View>(R.id.homeFABButton).performClick()
        assertEquals(home.getString(R.string.discoveryZoomNotice3D), dialogText())
        // Confirming with checkBoxShowAgain ticked stops the notice, so the last pair of taps
        // shows no dialog.
        ShadowDialog.getLatestDialog().findViewById<android.widget.CheckBox>(R.id.checkBoxShowAgain).isChecked = true
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm_button).performClick()
        home.findViewById<View>(R.id.homeFABButton).performClick()
        home.findViewById<View>(R.id.homeFABButton).performClick()
        assertNull(dialogText())
    }
}
