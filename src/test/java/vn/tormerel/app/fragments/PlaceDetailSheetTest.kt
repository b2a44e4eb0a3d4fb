/*
 * Robolectric tests check more jobs of the place detail sheet, using a DiscoveryFragmentTest
 * instance as the fixture for app start, search results and view lookups. open, tab and itemOf
 * wrap waits on work that finishes later: a place's detail, a tab fragment's view and a bound list
 * row. The tests decode the QR image with ZXing and compare it with the smart code fetched for the
 * same point, follow photos into the slider and VR360 views into the viewer, tap the map with
 * ShadowMapNative for a building, and check a place that has little data.
 */
package vn.tormerel.app.fragments

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.skydoves.expandablelayout.ExpandableLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import vn.tormerel.app.R
import vn.tormerel.app.activity.ImageSliderActivity
import vn.tormerel.app.activity.SearchActivity
import vn.tormerel.app.activity.VR360Activity
import vn.tormerel.app.activity.VR360ViewerActivity
import vn.tormerel.app.models.Location
import vn.tormerel.app.models.Map4DBasePlace
import vn.tormerel.app.models.Place
import vn.tormerel.app.services.SmartCodeService
import vn.tormerel.app.services.awaitMain
import vn.tormerel.app.services.realTime
import vn.tormerel.map.core.MFMapView
import vn.tormerel.map.core.ShadowMapNative
import vn.tormerel.map.core.tap
import vn.tormerel.stubs.Response
import vn.tormerel.stubs.SmartCodeServer
import vn.tormerel.stubs.StubServer

/** The detail sheet's jobs DiscoveryFragmentTest leaves out, from the app's start (its setup). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PlaceDetailSheetTest {
    /**
     * JUnit does not run the fixture's own tests here; only its members are used, and its
     * controller exists once its startApp has run.
     */
    private val app = DiscoveryFragmentTest()
    private val home get() = app.home
    private val fragment get() = app.fragment

    @Before
    fun startApp() = app.startApp()

    /**
     * Waits for this place's id and for the shown sheet, since either can come before the other.
     */
    private fun open(place: Place) {
        app.searchReturns(Intent().putExtra(SearchActivity.placeKey, place).putExtra(SearchActivity.smartCodeKey, ""))
        awaitMain(realTime) { (fragment.destinationPlaceDetail as? Map4DBasePlace.PlaceDetail)?.id == place.id && app.shown(R.id.placeDetailBottomSheet) }
    }

    /**
     * T is reified so the child fragments can be filtered by tab type; the wait ends once that tab
     * has a view.
     */
    private inline fun <reified T : Fragment> tab(): View {
        lateinit var view: View
        awaitMain(realTime) { fragment.childFragmentManager.fragments.filterIsInstance<T>().firstOrNull()?.view?.also { view = it } != null }
        return view
    }

    /**
     * The row is bound later, so this waits for the holder before returning its view.
     */
    private fun itemOf(list: RecyclerView, position: Int): View {
        awaitMain(realTime) { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun theQrButtonShowsThePlacesSmartCodeAndAFailedLookupSaysSo() {
        app.openP1()
        tab<GeneralTabFragment>().findViewById<View>(R.id.qrcodeCircleButton).performClick()
        lateinit var image: ImageView
        awaitMain(realTime) {
            (fragment.childFragmentManager.findFragmentByTag(QRCodeDialogFragment.qrCodeTag)?.view?.findViewById<ImageView>(R.id.image))
                ?.also { image = it }?.drawable != null
        }
        val bitmap = (image.drawable as BitmapDrawable).bitmap
        // Copies the bitmap's pixels row by row, with a stride of its width, into the array that
        // ZXing reads.
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        val read = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
        // The code is fetched for p1's coordinates, which should give the same code the QR image
        // carries.
        val code = kotlinx.coroutines.runBlocking { SmartCodeService().searchLocation("21.029,105.852").result!!.smartCode }
        assertEquals("https://app.maps.example/place/detail/$code", read)
        (fragment.childFragmentManager.findFragmentByTag(QRCodeDialogFragment.qrCodeTag) as QRCodeDialogFragment).dismissNow()

        // Every request to the smart code host now gets a 503 with an empty body.
        StubServer.route(SmartCodeServer.HOST) { Response(503, "") }
        // The click handler is called directly, so the failure path does not need the tab button.
        fragment.onQRCodeButtonClick()
        awaitMain(realTime) { app.dialogText() != null }
        assertEquals(home.getString(R.string.errorWhenCreateBitmap), app.dialogText())
    }

    @Test
    fun aPlacesPhotoReachesTheDetailsStrip() {
        app.openP1()
        val photo = itemOf(app.view(R.id.placeDetailImageList) as RecyclerView, 0).findViewById<ImageView>(R.id.placeDetailGreaterThanOneImage)
        // The photo loads later; until then the drawable is not a BitmapDrawable.
        awaitMain(realTime) { photo.drawable is BitmapDrawable }
        // p1-1.png of the backend's seed is one solid colour; the error placeholder is not
        assertEquals(Color.rgb(200, 60, 50), (photo.drawable as BitmapDrawable).bitmap.getPixel(0, 0))
    }

    @Test
    fun aTappedPhotoInTheGridOpensTheSliderAtThatPhoto() {
        app.openP1()
        (app.view(R.id.placeDetailViewPager) as ViewPager2).setCurrentItem(2, false)
        // Taps the second photo, at position 1.
        itemOf(tab<PhotoTabFragment>().findViewById(R.id.photoTabListView), 1).performClick()
        val started = shadowOf(home).nextStartedActivity
        assertEquals(ImageSliderActivity::class.java.name, started.component!!.className)
        val slider = Robolectric.buildActivity(ImageSliderActivity::class.java, started).setup().get()
        val pager = slider.findViewById<ViewPager2>(R.id.viewPager2)
        assertEquals(2, pager.adapter!!.itemCount)
        // The slider holds both photos and opens at index 1, the one tapped.
        assertEquals(1, pager.currentItem)
    }

    @Test
    fun severalVr360ViewsAreListedAndAPickedOneOpensInTheViewer() {
        // p7 has more than one VR360 view, so the button opens the list rather than the viewer.
        open(Place("p7", null, "Cà phê Nhà thờ Đức Bà", null, Location(10.7798, 106.699), null, null, null, null))
        awaitMain(realTime) { tab<GeneralTabFragment>().findViewById<View>(R.id.vr360ButtonAnchor).visibility == View.VISIBLE }
        tab<GeneralTabFragment>().findViewById<View>(R.id.vr360CircleButton).performClick()
        var started: android.content.Intent? = null
        awaitMain(realTime) {
            // Drains started intents until VR360Activity appears; the sequence ends when
            // nextStartedActivity returns null, so the wait polls again.
            started = generateSequence { shadowOf(home).nextStartedActivity }
                .firstOrNull { it.component?.className == VR360Activity::class.java.name }
            started != null
        }
        val list = Robolectric.buildActivity(VR360Activity::class.java, started).setup().get()
        val views = list.findViewById<RecyclerView>(R.id.placeVR360ListView)
        // measure(0, 0) uses UNSPECIFIED specs, then a fixed layout binds the rows.
        views.measure(0, 0); views.layout(0, 0, 720, 1280)
        assertEquals(2, views.adapter!!.itemCount)
        itemOf(views, 1).performClick()
        val viewer = shadowOf(list).nextStartedActivity
        assertEquals(VR360ViewerActivity::class.java.name, viewer.component!!.className)
        // Tapping row 1 opens the viewer with the second view's URL.
        assertEquals("https://vr.example/p7-2", viewer.getStringExtra(VR360ViewerActivity.urlKey))
    }

    /**
     * ShadowMapNative is in force for this test only.
     */
    @Test
    @Config(shadows = [ShadowMapNative::class])
    fun aBuildingListsItsPlacesAndEachFliesToItsPlace() {
        // A tap where the renderer has the building o1
        (app.view(R.id.discoveryMapView) as MFMapView).tap(300f, 500f)
        awaitMain(realTime) { fragment.destinationPlaceDetail is Map4DBasePlace.BuildingDetail && app.shown(R.id.placeDetailBottomSheet) }
        assertEquals("Tràng Tiền Plaza", app.text(R.id.placeDetailName))

        // The first place listed inside the building is p2.
        val inside = itemOf(tab<GeneralTabFragment>().findViewById(R.id.otherPlaceInObjectsList), 0)
        inside.performClick()
        awaitMain(realTime) { (fragment.destinationPlaceDetail as? Map4DBasePlace.PlaceDetail)?.id == "p2" }
        assertEquals("Cà phê Tràng Tiền", app.text(R.id.placeDetailName))
        // Choosing it moves the camera onto p2's latitude, to within 1e-6.
        assertEquals(21.0246, fragment.map4D!!.cameraPosition.target.latitude, 1e-6)
    }

    @Test
    fun aPlaceWithNoHoursPhotosOrVr360ShowsOnlyWhatItHas() {
        open(Place("p3", null, "ATM Hàng Trống", null, Location(21.027, 105.85), null, null, null, null))
        val tabs = app.view(R.id.placeDetailTabLayout) as TabLayout
        // p3 gets only the overview tab.
        assertEquals(listOf("Tổng quan"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(View.GONE, app.view(R.id.placeDetailImageList).visibility)
        val general = tab<GeneralTabFragment>()
        awaitMain(realTime) { general.findViewById<View>(R.id.vr360ButtonAnchor).visibility == View.GONE }
        val hours = general.findViewById<ExpandableLayout>(R.id.generalTabOpenClosed)
        // With no hours, a tap on the header does not expand it.
        hours.parentLayout.performClick()
        assertFalse(hours.isExpanded)

        // Calling the handler directly shows the noVR360 dialog, since the button itself is
        // hidden.
        fragment.onVR360ButtonClick()
        awaitMain(realTime) { app.dialogText() != null }
        assertEquals(home.getString(R.string.noVR360), app.dialogText())
    }
}
