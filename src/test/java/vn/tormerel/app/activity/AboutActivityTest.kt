/*
 * Checks the About screen under Robolectric: the version text, the release text, an update text
 * ten characters long, and that a click on the logo starts a view intent for the company page.
 */
package vn.tormerel.app.activity

import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vn.tormerel.app.R

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {
    @Test
    fun showsVersionAndDatesAndLogoOpensCompanyPage() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals("1.1.3", activity.findViewById<TextView>(R.id.version).text.toString())
        assertEquals("30/04/2019", activity.findViewById<TextView>(R.id.dateRelease).text.toString())
        // Only the length of the update text is fixed: ten characters, the length of a
        // day/month/year text like the release one above.
        assertEquals(10, activity.findViewById<TextView>(R.id.dateUpdate).text.length)

        activity.findViewById<android.view.View>(R.id.iotlinkLogo).performClick()
        // nextStartedActivity takes the intent that the click recorded; Robolectric launches
        // nothing.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("http://company.example", started.dataString)
    }
}
