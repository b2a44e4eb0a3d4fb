package vn.tormerel.app.activity

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import vn.tormerel.app.NoSwipePager
import vn.tormerel.app.R

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    @Test
    fun theIntroShowsOnceThenHomeOpensOnTheMapWhereSavedAsksToSignIn() {
        val intro = Robolectric.buildActivity(IntroSliderActivity::class.java).setup().get()
        intro.findViewById<View>(R.id.skip).performClick()
        val started = shadowOf(intro).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, started.component!!.className)
        val again = Robolectric.buildActivity(IntroSliderActivity::class.java).setup().get()
        assertEquals(HomeActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)

        val home = Robolectric.buildActivity(HomeActivity::class.java, started).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val pager = home.findViewById<NoSwipePager>(R.id.viewPager)
        assertEquals(1, pager.currentItem)
        home.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.saved
        assertEquals(home.getString(R.string.loginAlert),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.contentDialog).text.toString())
        assertEquals(1, pager.currentItem)

        home.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.options
        assertEquals(2, pager.currentItem)
        home.findViewById<View>(R.id.homeFABButton).performClick()
        assertEquals(1, pager.currentItem)
    }
}
