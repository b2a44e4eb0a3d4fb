/*
 * Covers the Options tab and the screens it reaches: each entry's target activity, the sign-in
 * gate on adding a place, the language screen's save and discard paths, the settings screen's
 * close buttons, and the intro's slides. Each test runs with native graphics at a fixed phone
 * size, after appStart(). opened() takes the next started activity off Robolectric's queue, so
 * each check sees only the launch its own tap caused, and null means nothing was started.
 */
package vn.tormerel.app.activity

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import vn.tormerel.app.R
import vn.tormerel.app.services.awaitMain
import vn.tormerel.app.services.login.LoginClient
import vn.tormerel.app.services.signInRedirect

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class OptionsTest {
    @Before fun start() = appStart()

    private fun opened(activity: android.app.Activity): String? = shadowOf(activity).nextStartedActivity?.component?.className

    @Test
    fun theOptionsTabOpensItsEntriesAndAddingAPlaceNeedsASignIn() {
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = controller.get()
        home.findViewById<View>(R.id.options).performClick()
        // Taps the view with this id and returns the class name of what it started, or null.
        fun tap(id: Int): String? = home.findViewById<View>(id).performClick().let { opened(home) }
        assertEquals(ScannerActivity::class.java.name, tap(R.id.qrCodeScannerLayout))
        assertEquals(AboutActivity::class.java.name, tap(R.id.aboutLayout))
        assertEquals(LanguageActivity::class.java.name, tap(R.id.languageLayout))
        assertEquals(SettingsActivity::class.java.name, tap(R.id.settingsLayout))
        // Signed out, adding a place starts nothing and shows the sign-in alert, whose confirm
        // button opens LoginActivity.
        assertNull(tap(R.id.optionsAddNewPlaceLayout))
        assertEquals(home.getString(R.string.loginAlert), dialogText(R.id.contentDialog))
        dialog()!!.findViewById<View>(R.id.confirm_button).performClick()
        assertEquals(LoginActivity::class.java.name, opened(home))

        // Empties the queue so the final check sees only launches made after signing in.
        shadowOf(home).clearNextStartedActivities()
        // The sign-in redirect reaches the running home as a new VIEW intent, and the test waits
        // until LoginClient reports a signed-in user.
        controller.newIntent(Intent(Intent.ACTION_VIEW, signInRedirect("an", "an123")))
        // Once signed in, the same entry opens LocationActivity instead of the alert.
        awaitMain { LoginClient.getInstance(app).isLogin() }
        home.findViewById<View>(R.id.options).performClick()
        assertEquals(LocationActivity::class.java.name, tap(R.id.optionsAddNewPlaceLayout))
    }

    @Test
    fun savingAnotherLanguageRestartsHomeInItAndCancelOrBackDiscardsTheChoice() {
        val language = Robolectric.buildActivity(LanguageActivity::class.java).setup().get()
        language.findViewById<View>(R.id.englishLayout).performClick()
        language.findViewById<View>(R.id.save).performClick()
        val restart = shadowOf(language).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, restart.component!!.className)
        // CLEAR_TASK makes the restarted home replace the old task instead of stacking on screens
        // drawn in the old language.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        val home = Robolectric.buildActivity(HomeActivity::class.java, restart).setup().get()
        // The label of the bottom navigation item proves home now loads the English strings.
        assertEquals("Options", home.findViewById<View>(R.id.options).findViewById<TextView>(
            com.google.android.material.R.id.navigation_bar_item_small_label_view).text.toString())

        // Picking Vietnamese and then leaving by either button must finish without saving, so the
        // stored language stays "en" from the save above.
        for (discard in listOf(R.id.cancel, R.id.backButton)) {
            val again = Robolectric.buildActivity(LanguageActivity::class.java).setup().get()
            again.findViewById<View>(R.id.vietnameseLayout).performClick()
            again.findViewById<View>(discard).performClick()
            assertTrue(again.isFinishing)
        }
        assertEquals("en", app.getSharedPreferences(LanguageActivity.languagePrefes, Context.MODE_PRIVATE)
            .getString(LanguageActivity.languagePrefesKey, null))
    }

    @Test
    fun settingsBackSaveAndCancelCloseIt() {
        for (id in listOf(R.id.backButton, R.id.save, R.id.cancel)) {
            val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
            settings.findViewById<View>(id).performClick()
            assertTrue(settings.isFinishing)
        }
    }

    @Test
    fun theIntroShowsThreeSlidesAndItsLastOpensHome() {
        val intro = Robolectric.buildActivity(IntroSliderActivity::class.java).setup().get()
        val pager = intro.findViewById<ViewPager2>(R.id.viewPager)
        assertEquals(3, pager.adapter!!.itemCount)
        pager.currentItem = 2
        // Lets the page change finish before the skip button's visibility is read.
        settle(100)
        // On the last slide, index 2 of 3, skip is hidden.
        assertEquals(View.GONE, intro.findViewById<View>(R.id.skip).visibility)
        intro.findViewById<View>(R.id.gotoHomeScreen).performClick()
        assertEquals(HomeActivity::class.java.name, opened(intro))
    }
}
