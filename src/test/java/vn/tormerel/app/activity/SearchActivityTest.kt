/*
 * Exercises SearchActivity's job for each SearchAction, and the rules around empty, failing and
 * offline searches, against stub servers started before every test. open() builds the screen with
 * an action, a fixed Hanoi location and a zoom, and type() sets the search text and then calls
 * pauseTyping(). Each outcome is read from the intent returned by awaitFinish(): placeKey for a
 * place, textSearchKey for keyboard text, addressDetailKey with the action echoed back for a
 * direction point, and chooseYourLocationKey for the device's own location. tearDown turns the
 * network back on, because one test switches it off partway through.
 */
package vn.tormerel.app.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast
import vn.tormerel.app.R
import vn.tormerel.app.models.AddressDetail
import vn.tormerel.app.models.Location
import vn.tormerel.app.models.Place
import vn.tormerel.app.services.awaitMain
import vn.tormerel.stubs.AppServers
import vn.tormerel.stubs.BackendServer
import vn.tormerel.stubs.Response
import vn.tormerel.stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Holds what AppServers.start() returns, which network() needs to switch the connection off
     * and on.
     */
    private lateinit var servers: String

    @Before
    fun setUp() {
        servers = AppServers.start()
    }

    @After
    fun tearDown() {
        // Restores the network even when a test fails while offline, so the next test starts
        // connected.
        network(true, servers)
    }

    /** The screen as the map's search bar (zoomed in over Hanoi) or DirectionActivity opens it. */
    private fun open(action: SearchAction, zoom: Double = 14.0): SearchActivity {
        val intent = SearchActivity.newIntent(app)
            .putExtra(SearchActivity.searchActionKey, action)
            .putExtra("location", Location(21.0285, 105.8542))
            .putExtra(SearchActivity.zoomKey, zoom)
        return Robolectric.buildActivity(SearchActivity::class.java, intent).setup().get()
    }

    private fun SearchActivity.type(text: String) {
        findViewById<EditText>(R.id.searchEditText).setText(text)
        pauseTyping()
    }

    /**
     * True only when this view's own visibility is VISIBLE; GONE and INVISIBLE both count as not
     * shown, and parent views are not checked.
     */
    private fun SearchActivity.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    // Jobs

    @Test
    fun aSuggestionTappedGoesBackToTheMap() {
        val screen = open(SearchAction.Search)
        screen.type("nhà hàng")
        // Row 0 is the first suggestion for the keyword.
        tapRow(screen.findViewById(R.id.searchResultsView), 0)
        val place = screen.awaitFinish()!!.getParcelableExtra<Place>(SearchActivity.placeKey)!!
        assertEquals("Nhà hàng Hồ Gươm", place.name)
    }

    @Test
    fun keyboardSearchGoesBackAsTextOnTheMapAndRunsThePagedSearchForADirectionPoint() {
        val map = open(SearchAction.Search)
        // The keyboard's search action sends the typed text back to the map instead of picking a
        // suggestion.
        map.findViewById<EditText>(R.id.searchEditText).apply { setText("cà phê") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals("cà phê", map.awaitFinish()!!.getStringExtra(SearchActivity.textSearchKey))

        val direction = open(SearchAction.GetStartLocation)
        direction.findViewById<EditText>(R.id.searchEditText).apply { setText("atm") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // For a direction point, the same action fills the paged list instead, and row 1 is picked
        // from it.
        tapRow(direction.findViewById(R.id.searchResultsPagingView), 1)
        val result = direction.awaitFinish()!!
        // The action is sent back so the caller knows which end of the route was filled.
        assertEquals(SearchAction.GetStartLocation, result.getSerializableExtra(SearchActivity.searchActionKey))
        assertEquals("ATM Nguyễn Huệ", result.getParcelableExtra<AddressDetail>(SearchActivity.addressDetailKey)!!.name)
    }

    @Test
    fun spokenTextSearchesOnTheMap() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val screen = open(SearchAction.Search)
        screen.findViewById<View>(R.id.micLayout).performClick()
        val asked = shadowOf(screen).nextStartedActivityForResult
        // The speech screen is built from the very intent the search screen asked for, then the
        // recognizer's shadow delivers the words.
        val speech = Robolectric.buildActivity(SpeechRecognitionActivity::class.java, asked.intent).setup().get()
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(words("bãi đỗ xe"))
        // The speech result is passed back by hand, because Robolectric does not pass results
        // between activities by itself.
        shadowOf(screen).receiveResult(asked.intent, shadowOf(speech).resultCode, speech.awaitFinish())
        // The spoken text comes back under the speech screen's key, not textSearchKey.
        assertEquals("bãi đỗ xe", screen.awaitFinish()!!.getStringExtra(SpeechRecognitionActivity.speechTextKey))
    }

    @Test
    fun aPointChosenOnTheMapComesBackNamedByItsAddress() {
        val screen = open(SearchAction.GetEndLocation)
        screen.findViewById<View>(R.id.chooseOnMap).performClick()
        val asked = shadowOf(screen).nextStartedActivityForResult
        assertEquals(ChooseLocationActivity::class.java.name, asked.intent.component!!.className)
        // The map picker returns only a location, and the search screen names that point by the
        // address the stub server gives for it.
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, Intent().putExtra("location", Location(21.027, 105.85)))
        val result = screen.awaitFinish()!!
        assertEquals("12 Hàng Trống", result.getParcelableExtra<AddressDetail>(SearchActivity.addressDetailKey)!!.name)
        assertEquals(SearchAction.GetEndLocation, result.getSerializableExtra(SearchActivity.searchActionKey))
    }

    @Test
    fun yourLocationIsOfferedWhereTheOtherEndIsNotIt() {
        // The your-location row shows for GetStartLocationWithYourLocation, and tapping it returns
        // the flag alone.
        val screen = open(SearchAction.GetStartLocationWithYourLocation)
        screen.findViewById<View>(R.id.locationLayout).performClick()
        assertTrue(screen.awaitFinish()!!.getBooleanExtra(SearchActivity.chooseYourLocationKey, false))

        // For plain GetStartLocation the same row is hidden.
        assertFalse(open(SearchAction.GetStartLocation).shows(R.id.locationLayout))
    }

    // Rules

    @Test
    fun anEmptyKeywordClearsTheListAndAKeywordWithoutMatchSaysSo() {
        val screen = open(SearchAction.Search)
        // A keyword with no match shows the no-result text. Clearing the keyword then hides that
        // text and the list, shows the mic and leaves no progress bar.
        screen.type("zzzz")
        awaitMain { screen.shows(R.id.noResultTextView) }
        screen.type("")
        assertFalse(screen.shows(R.id.noResultTextView))
        assertFalse(screen.shows(R.id.searchResultsView))
        assertTrue(screen.shows(R.id.micLayout))
        assertFalse(screen.shows(R.id.progressBarView))
    }

    @Test
    fun offlineShowsTheNetworkAlertAndAServerErrorItsCode() {
        val screen = open(SearchAction.Search)
        // Offline, a search shows the network alert dialog instead of a toast.
        network(false, servers)
        screen.type("ho")
        awaitMain { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(screen.getString(R.string.networkAlert),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.content).text.toString())
        network(true, servers)

        // From here every backend request answers with status 500, and the toast adds that status
        // to the search error text.
        StubServer.route(BackendServer.HOST) { Response(500, """{"code":"error","message":"down"}""") }
        screen.type("hồ")
        awaitMain { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(screen.getString(R.string.searchAPIError) + "500", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aPointWithoutAddressIsNamedByItsCoordinates() {
        // A not_found answer with status 200 still counts as no address, so the point is named
        // "lat, lng", here 21.5, 105.5.
        StubServer.route(BackendServer.HOST) { Response(200, """{"code":"not_found","message":"no address"}""") }
        val screen = open(SearchAction.GetStartLocation)
        screen.findViewById<View>(R.id.chooseOnMap).performClick()
        val asked = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, Intent().putExtra("location", Location(21.5, 105.5)))
        assertEquals("21.5, 105.5", screen.awaitFinish()!!.getParcelableExtra<AddressDetail>(SearchActivity.addressDetailKey)!!.name)
    }

    @Test
    fun aPlaceFoundToAddToAGroupComesBackItself() {
        val screen = open(SearchAction.Edit)
        // Edit hides the choose-location row, and a place found here comes back as a Place, not as
        // an address.
        assertFalse(screen.shows(R.id.chooseLocationLayout))
        screen.findViewById<EditText>(R.id.searchEditText).apply { setText("atm") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        tapRow(screen.findViewById(R.id.searchResultsPagingView), 0)
        val result = screen.awaitFinish()!!
        assertEquals("ATM Hàng Trống", result.getParcelableExtra<Place>(SearchActivity.placeKey)!!.name)
        assertEquals(SearchAction.Edit, result.getSerializableExtra(SearchActivity.searchActionKey))
    }

    @Test
    fun voiceAsksForTheMicrophoneAndAPermanentRefusalLeadsToTheAppSettings() {
        val screen = open(SearchAction.Search)
        screen.findViewById<View>(R.id.micLayout).performClick()
        // The permission request is sent as an activity for a result, so the refusal is fed back
        // through receiveResult with the permission names and their results.
        val prompt = shadowOf(screen).nextStartedActivityForResult.intent
        val names = prompt.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        assertEquals(Manifest.permission.RECORD_AUDIO, names.single())
        shadowOf(screen).receiveResult(prompt, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(PackageManager.PERMISSION_DENIED)))
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(screen.getString(R.string.openRecordAudioPermissionAppSettings),
            dialog.findViewById<TextView>(R.id.contentDialog).text.toString())
        // After the refusal nothing new is started; only the dialog pointing to app settings
        // shows.
        assertNull(shadowOf(screen).nextStartedActivityForResult)
    }

    @Test
    fun speechReturnsOnlyANonEmptyTextAndCancelReturnsNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val speech = Robolectric.buildActivity(SpeechRecognitionActivity::class.java).setup().get()
        // An empty recognized text does not finish the speech screen.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(words(""))
        assertFalse(speech.isFinishing)
        speech.findViewById<View>(R.id.cancelButton).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(speech).resultCode)
        // Cancel sets RESULT_CANCELED with an intent that carries no extras.
        assertNull(shadowOf(speech).resultIntent.extras)
    }

    private fun words(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }
}
