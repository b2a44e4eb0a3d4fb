/*
 * Checks what GeneralTabFragment shows for a place detail: the open or closed line built from
 * today's business hours, the week's hours list that expands on a tap, and the address fallback.
 * Each case builds a fresh PlaceDetail through generalTab, hosts the fragment in a set-up
 * FragmentActivity and reads the resulting views. Expected texts are put together from the app's
 * string resources, so the assertions follow the resources rather than fixed wording.
 */
package vn.tormerel.app.fragments

import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.skydoves.expandablelayout.ExpandableLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar
import vn.tormerel.app.R
import vn.tormerel.app.models.AddressComponent
import vn.tormerel.app.models.BusinessHours
import vn.tormerel.app.models.Map4DBasePlace
import vn.tormerel.app.models.OpenCloseHours

/** The general tab's rules: open or closed now from the business hours, and the address fallback. */
@RunWith(RobolectricTestRunner::class)
class PlaceInfoRulesTest {
    /**
     * Calendar's DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one gives the 0 to 6
     * numbering these hours use; a Tuesday gives 2. It is read once, when the test instance is
     * created.
     */
    private val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1

    /**
     * Only the address, name, hours and components vary. Every other PlaceDetail argument is null
     * and the id is fixed. commitNow attaches the fragment synchronously, so its view exists when
     * this returns.
     */
    private fun generalTab(address: String? = null, components: List<AddressComponent>? = null, hours: Array<BusinessHours>? = null): GeneralTabFragment {
        val place = Map4DBasePlace.PlaceDetail(null, null, null, null, null, null, "px", null, null, address, "Quán Nhỏ",
            null, null, null, hours, null, null, components)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val tab = GeneralTabFragment.newInstance(place, false)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, tab).commitNow()
        return tab
    }

    /**
     * Builds a tab that has only these hours and returns its open or closed line as plain text.
     */
    private fun status(vararg hours: BusinessHours) =
        generalTab(hours = arrayOf(*hours)).requireView().findViewById<TextView>(R.id.generalTabOpenClosedTextView).text.toString()

    private fun text(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    /**
     * Times are HHmm strings. A null close makes the day's closing entry null, and the second case
     * shows this as open all day.
     */
    private fun hours(day: Int, open: String, close: String?) =
        BusinessHours(OpenCloseHours(day, open), close?.let { OpenCloseHours(day, it) })

    @Test
    fun openOrClosedNowFollowsTodaysHours() {
        // Open from 0000 to 2359 today reads as opening. The closing time comes back reformatted,
        // so 2359 shows as 23:59.
        assertEquals("${text(R.string.opening)} - ${text(R.string.closeAt)} 23:59", status(hours(today, "0000", "2359")))
        assertEquals("${text(R.string.opening)} - ${text(R.string.openAllDay)}", status(hours(today, "0000", null)))
        // An opening time of 2359 lies ahead of almost any run time, so the line says closing and
        // gives the later opening time.
        assertEquals("${text(R.string.closing)} - ${text(R.string.openAt)} 23:59", status(hours(today, "2359", "2359")))
        // Equal open and close times of 0000 give the bare closed text, with no time.
        assertEquals(text(R.string.closed), status(hours(today, "0000", "0000")))
        // Hours set only for tomorrow leave today without an entry, which shows a different text
        // again. The % 7 wraps Saturday's 6 round to 0.
        assertEquals(text(R.string.close), status(hours((today + 1) % 7, "0000", "2359")))
    }

    @Test
    fun theWeeksHoursExpandOnlyWhenThereAreHours() {
        // Only two days are given, yet the assertion below expects seven rows, so the row count
        // does not follow the number of entries.
        val week = generalTab(hours = arrayOf(hours(1, "0800", "2200"), hours(2, "0800", "2200"))).requireView()
        val layout = week.findViewById<ExpandableLayout>(R.id.generalTabOpenClosed)
        // A click on the ExpandableLayout's parent layout toggles it. With hours present, it must
        // end up expanded.
        layout.parentLayout.performClick()
        assertTrue(layout.isExpanded)
        // A row a day of the week.
        assertEquals(7, week.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.openCloseListView).adapter!!.itemCount)
    }

    @Test
    fun theAddressFallsBackToItsComponentsThenTheName() {
        fun shown(tab: GeneralTabFragment) = tab.requireView().findViewById<TextView>(R.id.generalTabAddressDetailTextView).text.toString()
        // Each component's second argument is its type (house number, street, admin level 2) and
        // its fourth argument is the value joined into the address.
        val components = listOf(AddressComponent(null, "housenumber", null, "5"), AddressComponent(null, "street", null, "Hàng Bè"),
            AddressComponent(null, "admin_level_2", null, "Hà Nội"))
        // An address that is present is shown exactly as stored, even when components also exist.
        assertEquals("5 Hàng Bè, Hà Nội", shown(generalTab(address = "5 Hàng Bè, Hà Nội", components = components)))
        // Without an address, the component values are joined with a comma and a space, which
        // gives "5, Hàng Bè" rather than the stored "5 Hàng Bè".
        assertEquals("5, Hàng Bè, Hà Nội", shown(generalTab(components = components)))
        // An empty component list leaves nothing to join, so the place's name is shown instead.
        assertEquals("Quán Nhỏ", shown(generalTab(components = emptyList())))
    }
}
