/*
 * Robolectric tests of the object search screen, opened with a coordinate and signed in before
 * each test. open() builds the screen through its full start-up. type() sets the search field's
 * text and then runs the main looper through the 300 ms typing pause, so a query reaches the
 * server before the next step reads the result list. The second test reroutes the backend host
 * partway through, so the same typing path then meets an error answer instead of results.
 */
package vn.tormerel.app.activity

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import vn.tormerel.app.R
import vn.tormerel.app.models.ObjectModel
import vn.tormerel.app.services.awaitMain
import vn.tormerel.app.services.signInAn
import vn.tormerel.stubs.BackendServer
import vn.tormerel.stubs.Response
import vn.tormerel.stubs.StubServer
import vn.tormerel.types.MFLocationCoordinate

@RunWith(RobolectricTestRunner::class)
class SearchObjectsActivityTest {
    /**
     * A getter rather than a stored value, so each access reads the application Robolectric
     * created for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Every test here searches as a signed-in user, so the sign-in runs before each one.
        signInAn()
    }

    /** The screen as the new-place form opens it, for a place beside Tràng Tiền Plaza. */
    private fun open(): SearchObjectsActivity {
        val intent = SearchObjectsActivity.newIntent(app)
            .putExtra(SearchObjectsActivity.locationKey, MFLocationCoordinate(21.0247, 105.8553))
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // and are laid out before the first keystroke.
        return Robolectric.buildActivity(SearchObjectsActivity::class.java, intent).setup().get()
    }

    private fun SearchObjectsActivity.type(text: String) {
        findViewById<TextInputLayout>(R.id.searchObjectsSearchTextInput).editText!!.setText(text)
        // Without this pause the query would sit in the main looper's queue and the list would
        // still hold the previous results.
        pauseTyping()
    }

    private val SearchObjectsActivity.list get() = findViewById<RecyclerView>(R.id.searchObjectsResultList)

    @Test
    fun anObjectFoundNearThePlaceIsPicked() {
        val screen = open()
        screen.type("tràng")
        // tapRow waits until row 0 exists, lays the list out at 720 px wide and clicks that row's
        // view.
        tapRow(screen.list, 0)
        // awaitFinish waits until the screen is finishing and returns the result intent, which
        // holds the picked object under objectKey.
        assertEquals("Tràng Tiền Plaza", screen.awaitFinish()!!.getParcelableExtra<ObjectModel>(SearchObjectsActivity.objectKey)!!.name)
    }

    @Test
    fun anEmptyQueryClearsTheListAndAnAnswerOtherThanOkIsReported() {
        val screen = open()
        screen.type("tràng")
        // The list must first hold exactly one match, so the later count of 0 shows that the
        // clearing happened.
        awaitMain { screen.list.adapter!!.itemCount == 1 }
        screen.type("")
        awaitMain { screen.list.adapter!!.itemCount == 0 }
        // Passes for GONE or INVISIBLE alike; the empty list only has to stop being shown.
        assertFalse(screen.list.visibility == View.VISIBLE)

        // The status is 200 but the body's code is not an OK one, so the toast checked below has
        // to come from the body's code and not the HTTP status.
        StubServer.route(BackendServer.HOST) { Response(200, """{"code":"forbidden","message":"no","result":[]}""") }
        screen.type("chợ")
        // Waits for any toast, then checks that its text is the object error message.
        awaitMain { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(screen.getString(R.string.getObjectError), ShadowToast.getTextOfLatestToast())
    }
}
