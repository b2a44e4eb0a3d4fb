package vn.tormerel.app.activity

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Parcelable
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import vn.tormerel.app.R
import vn.tormerel.app.fragments.AddressLevel
import vn.tormerel.app.fragments.EditBusinessHoursFragment
import vn.tormerel.app.models.AddressInfo
import vn.tormerel.app.models.BusinessHours
import vn.tormerel.app.services.awaitMain
import vn.tormerel.app.services.signInAn
import vn.tormerel.types.MFLocationCoordinate

/** The new-place form's rules: required fields, the address levels, the hours of each day. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "vi")
class SuggestPlaceFormRulesTest {
    /**
     * Read once per test instance; JUnit makes a new instance for each test, so this is the
     * application of the running test.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The cast selects putExtra's Parcelable overload, also when at is null, which starts the form
     * with no map center.
     */
    private fun form(at: MFLocationCoordinate?) = Robolectric.buildActivity(SuggestAddNewPlaceActivity::class.java,
        SuggestAddNewPlaceActivity.newIntent(app).putExtra(SuggestAddNewPlaceActivity.mapCenterPositionKey, at as Parcelable?)).setup().get()

    @Test
    fun requiredFieldsAndThePhoneStopTheSendAtTheFirstFailingField() {
        // The bearer returned by sign-in is used to count this user's requests on the server,
        // before and after.
        val bearer = signInAn()
        val before = myRequests(bearer).size
        val form = form(MFLocationCoordinate(21.0285, 105.8542))
        // The form fills the address from the coordinate. The test waits for the ward, the last
        // level, before any check, so a late fill cannot overwrite the fields under test.
        awaitMain { form.text(R.id.suggestAddNewPlaceWardTextInput).isNotEmpty() }
        val done = form.findViewById<View>(R.id.suggestAddNewPlaceDoneButton)
        val name = form.field(R.id.suggestAddNewPlaceNameTextInput)
        val category = form.field(R.id.suggestAddNewPlaceCategoryTextInput)
        val phone = form.field(R.id.suggestAddNewPlaceContactTextInput)

        // Spaces alone count as an empty name. A single press flags both name and category
        // together, but focus goes to the name, the first failing field.
        form.type(R.id.suggestAddNewPlaceNameTextInput, "   ")
        done.performClick()
        assertEquals(app.getString(R.string.suggestAddNewPlaceEnterNameError), name.error)
        assertEquals(app.getString(R.string.suggestAddNewPlaceEnterCategoryError), category.error)
        assertTrue(name.editText!!.hasFocus())

        form.type(R.id.suggestAddNewPlaceNameTextInput, "Quán Mới")
        form.pickFirstCategory()
        // Name and category now pass, and "09abc" is the first failing field, so the phone field
        // gets the error and the focus.
        form.type(R.id.suggestAddNewPlaceContactTextInput, "09abc")
        done.performClick()
        // The earlier errors are cleared once their fields pass, not left standing from the first
        // press.
        assertNull(name.error)
        assertNull(category.error)
        assertEquals(app.getString(R.string.suggestAddNewPlacePhoneNumberError), phone.error)
        assertTrue(phone.editText!!.hasFocus())

        awaitMain { true }
        // An unchanged request count and no dialog show that neither failed press sent anything.
        assertEquals(before, myRequests(bearer).size)
        assertNull(dialogMessage())
    }

    @Test
    fun districtWaitsForAProvinceAndWardForADistrict() {
        signInAn()
        // With no map center nothing is pre-filled, so district and ward both start disabled.
        val form = form(null)
        val district = form.field(R.id.suggestAddNewPlaceDistrictTextInput).editText!!
        val ward = form.field(R.id.suggestAddNewPlaceWardTextInput).editText!!
        assertFalse(district.isEnabled)
        assertFalse(ward.isEnabled)

        // Choosing a province enables only the district; the ward stays disabled until a district
        // is chosen.
        form.onAddressInfoSelected(AddressInfo("79", "Hồ Chí Minh", "admin_level_2", "79", null), AddressLevel.PROVINCE)
        assertTrue(district.isEnabled)
        assertFalse(ward.isEnabled)
        form.onAddressInfoSelected(AddressInfo("760", "Quận 1", "admin_level_3", "760", null), AddressLevel.DISTRICT)
        form.onAddressInfoSelected(AddressInfo("26740", "Phường Bến Nghé", "admin_level_4", "26740", null), AddressLevel.SUBDISTRICT)
        assertTrue(ward.isEnabled)

        // another province empties the levels below it
        form.onAddressInfoSelected(AddressInfo("01", "Hà Nội", "admin_level_2", "01", null), AddressLevel.PROVINCE)
        // A new province empties the district and ward texts and disables the ward again, since
        // the old district and ward belong to another province.
        assertEquals("", district.text.toString())
        assertEquals("", ward.text.toString())
        assertFalse(ward.isEnabled)

        // the district picker lists the districts of the province picked, filtered without accents
        district.performClick()
        // The picker is a fragment tagged chooseAddressComponentTag, and the test waits until its
        // view exists before reading its list.
        awaitMain { form.supportFragmentManager.findFragmentByTag("chooseAddressComponentTag")?.view != null }
        val picker = form.supportFragmentManager.findFragmentByTag("chooseAddressComponentTag")!!.requireView()
        val list = picker.findViewById<RecyclerView>(R.id.chooseAddressComponentList)
        // The test expects two districts for the province picked just above, before any filter
        // text is typed.
        awaitMain { list.adapter!!.itemCount == 2 }
        // "hoan kiem" has no accents, yet it narrows the list to the single row for "Quận Hoàn
        // Kiếm".
        picker.findViewById<TextView>(R.id.chooseAddressComponentEditText).text = "hoan kiem"
        awaitMain { list.adapter!!.itemCount == 1 }
        list.tapRow(0)
        awaitMain { form.text(R.id.suggestAddNewPlaceDistrictTextInput) == "Quận Hoàn Kiếm" }
        // Choosing a district from the picker enables the ward, as choosing one through
        // onAddressInfoSelected does.
        assertTrue(ward.isEnabled)

        // each picker closed while its list is still loading
        val crashes = mutableListOf<Throwable>()
        // Exceptions thrown on this thread are collected instead of ending the test, so a crash
        // from a load that finishes after its picker is gone shows up in the assertion below.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        for (level in listOf(form.field(R.id.suggestAddNewPlaceProvinceTextInput).editText!!, district, ward)) {
            level.performClick()
            // One idle pass lets the picker open and start loading its list. dismissNow then
            // closes it at once, while the load is still running, and settle lets that load finish
            // against the closed picker.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            (form.supportFragmentManager.findFragmentByTag("chooseAddressComponentTag") as androidx.fragment.app.DialogFragment).dismissNow()
            settle()
        }
        // Removes the handler so it does not catch exceptions in later tests on this thread.
        Thread.currentThread().uncaughtExceptionHandler = null
        assertEquals(listOf<Throwable>(), crashes)
        assertNull(dialogMessage())
    }

    /**
     * Taps the field to open its TimePickerDialog, sets the hour and minute, and presses the
     * positive button, as a user choosing the time would.
     */
    private fun EditBusinessHoursFragment.pickTime(field: Int, hour: Int, minute: Int) {
        requireView().findViewById<com.google.android.material.textfield.TextInputLayout>(field).editText!!.performClick()
        awaitMain { shownDialog() is TimePickerDialog }
        (shownDialog() as TimePickerDialog).apply { updateTime(hour, minute) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun hoursAreSetForSeveralDaysAtOnceEachKeepingItsOwnDay() {
        // The hours screen is opened by itself, so the result intent can be read back directly
        // from it.
        val screen = Robolectric.buildActivity(BusinessHoursActivity::class.java, BusinessHoursActivity.newIntent(app)).setup().get()
        val rows = screen.findViewById<RecyclerView>(R.id.businessHoursListView)
        // Taps a day row and waits for the edit fragment tagged editBusinessHoursFragmentTag to
        // have a view before returning it.
        fun edit(row: Int): EditBusinessHoursFragment {
            rows.tapRow(row)
            awaitMain { screen.supportFragmentManager.findFragmentByTag("editBusinessHoursFragmentTag")?.view != null }
            return screen.supportFragmentManager.findFragmentByTag("editBusinessHoursFragmentTag") as EditBusinessHoursFragment
        }
        fun rowText(row: Int) = rows.row(row).findViewById<TextView>(R.id.businessHoursTime).text.toString()

        // Monday with Tuesday added in the day list, from 08:00 to 17:30
        edit(0).apply {
            requireView().findViewById<RecyclerView>(R.id.editBusinessHoursDayOfWeek).tapRow(1)
            // Adds a time range, so the two time fields exist before pickTime taps them.
            requireView().findViewById<View>(R.id.editBusinessAddHours).performClick()
            pickTime(R.id.editBusinessHoursOpenHours, 8, 0)
            pickTime(R.id.editBusinessHoursCloseHours, 17, 30)
            requireView().findViewById<View>(R.id.editBusinessHoursSaveButton).performClick()
        }
        // Sunday open all day
        edit(6).apply {
            // The all-day option needs no times, so the edit is saved straight away.
            requireView().findViewById<View>(R.id.editBusinessHoursOpenAllDayLayout).performClick()
            requireView().findViewById<View>(R.id.editBusinessHoursSaveButton).performClick()
        }
        awaitMain { true }
        // Both days selected in one edit show the same range. The row text is "08:00 - 17:30", the
        // picked 8:00 and 17:30 formatted as HH:mm.
        assertEquals("08:00 - 17:30", rowText(0))
        assertEquals("08:00 - 17:30", rowText(1))
        assertEquals(app.getString(R.string.openAllDay), rowText(6))

        screen.findViewById<View>(R.id.businessHoursDoneButton).performClick()
        // Each element of the parcelable array is cast to BusinessHours for the checks below.
        val hours = shadowOf(screen).resultIntent.getParcelableArrayExtra(BusinessHoursActivity.businessHoursListKey)!!
            .map { it as BusinessHours }
        // Rows 0 and 1 come back as days 1 and 2. The all-day Sunday entry is expected to have no
        // close time, so the filter leaves it out.
        assertEquals(setOf(1, 2), hours.filter { it.close != null }.map { it.open!!.day }.toSet())
        // The range copied to the second day carries that day's number in both open and close, not
        // the number of the day it was edited from.
        hours.filter { it.close != null }.forEach { assertEquals(it.open!!.day, it.close!!.day) }
        // Times are stored as four digits with no colon, so 17:30 becomes "1730".
        assertEquals("1730", hours.first { it.open!!.day == 2 }.close!!.time)
    }
}
