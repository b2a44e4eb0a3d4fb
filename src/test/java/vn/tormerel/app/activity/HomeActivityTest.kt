/*
 * Drives HomeActivity through Robolectric: the intro handing over to home, the bottom navigation
 * moving the pager between pages, and the newer-version prompt shown at launch. The first test
 * builds home from the very intent the intro started, so home opens as it would after the intro.
 * The other two tests call AppServers.start() before building home, then poll with awaitMain until
 * a dialog exists, because the version answer arrives after setup returns.
 */
package vn.tormerel.app.activity

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import vn.tormerel.app.NoSwipePager
import vn.tormerel.app.R
import vn.tormerel.app.services.awaitMain
import vn.tormerel.stubs.AppServers

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    @Test
    fun theIntroShowsOnceThenHomeOpensOnTheMapWhereSavedAsksToSignInAndBackLeaves() {
        val intro = Robolectric.buildActivity(IntroSliderActivity::class.java).setup().get()
        intro.findViewById<View>(R.id.skip).performClick()
        // Skip must start HomeActivity, and a second intro built afterwards must also start
        // HomeActivity straight away.
        val started = shadowOf(intro).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, started.component!!.className)
        val again = Robolectric.buildActivity(IntroSliderActivity::class.java).setup().get()
        assertEquals(HomeActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)

        val home = Robolectric.buildActivity(HomeActivity::class.java, started).setup().get()
        // Runs the main looper's pending work so the pager has settled before its page is read.
        shadowOf(Looper.getMainLooper()).idle()
        val pager = home.findViewById<NoSwipePager>(R.id.viewPager)
        // Page 1 is the map.
        assertEquals(1, pager.currentItem)
        // Selecting Saved while signed out shows the sign-in alert instead of switching, so the
        // pager stays on page 1.
        home.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.saved
        assertEquals(home.getString(R.string.loginAlert),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.contentDialog).text.toString())
        assertEquals(1, pager.currentItem)

        // Options moves the pager to page 2, and the floating button brings it back to the map on
        // page 1.
        home.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.options
        assertEquals(2, pager.currentItem)
        home.findViewById<View>(R.id.homeFABButton).performClick()
        assertEquals(1, pager.currentItem)

        // Back on the bare map leaves the app: the intro keeps no place in the back stack
        home.onBackPressed()
        assertTrue(home.isFinishing)
        // The check goes through the package manager's activity info, so it reads the manifest's
        // no-history flag for the intro.
        val info = home.packageManager.getActivityInfo(ComponentName(home, IntroSliderActivity::class.java), 0)
        assertTrue(info.flags and ActivityInfo.FLAG_NO_HISTORY != 0)
    }

    @Test
    fun aFirstStartOffersTheStoresNewerVersionAndYesOpensItsStorePage() {
        AppServers.start()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        awaitMain { dialog() != null }
        assertEquals(home.getString(R.string.updateNotificationContent), dialogText(R.id.contentDialog))
        dialog()!!.findViewById<View>(R.id.confirm_button).performClick()
        val store = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=vn.tormerel.app", store.dataString)
    }

    @Test
    fun theVersionIsCheckedAgainOnANewDayThoughLessThanADayHasPassed() {
        AppServers.start()
        // Midnight today minus 1 ms gives 23:59:59.999 yesterday: less than a day ago, but on a
        // different calendar day.
        val lateYesterday = java.util.Calendar.getInstance().apply {
            set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0); set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0)
        }.timeInMillis - 1
        // commit() writes synchronously, so the stored launch time is there before home reads it
        // during setup.
        app.getSharedPreferences(HomeActivity.timeLaunchAppPrefs, android.content.Context.MODE_PRIVATE).edit()
            .putLong(HomeActivity.timeLaunchAppKey, lateYesterday).commit()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        awaitMain { dialog() != null }
        assertEquals(home.getString(R.string.updateNotificationContent), dialogText(R.id.contentDialog))
    }
}
