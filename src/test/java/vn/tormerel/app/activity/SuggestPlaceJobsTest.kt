/*
 * Robolectric tests of the place-suggestion jobs. The jobs are suggesting a new place, suggesting
 * an edit, and suggesting a deletion, plus listing past contributions and updating one. Each job
 * starts the way the app does: the location picker's OK button opens the form, or the edit-place
 * fragment shown over a host activity starts the form or the delete screen. The test then builds
 * the next activity from the intent that was started. It fills and sends the form and waits for
 * the success dialog. Finally it reads this user's requests back from the server with the bearer
 * from sign-in, to check what was stored and how many times.
 */
package vn.tormerel.app.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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
import vn.tormerel.app.fragments.EditPlaceFragment
import vn.tormerel.app.models.AddressInfo
import vn.tormerel.app.models.Map4DBasePlace
import vn.tormerel.app.models.toPlaceDetail
import vn.tormerel.app.services.PlaceService
import vn.tormerel.app.services.awaitMain
import vn.tormerel.app.services.signInAn
import vn.tormerel.types.MFLocationCoordinate

/** One test a job of suggesting places, run signed in against the replacement servers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "vi")
class SuggestPlaceJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Read through a getter, so the string comes from the running test's application and its "vi"
     * resources.
     */
    private val success get() = app.getString(R.string.suggestAddNewPlaceSuccessMessage)

    @Test
    fun suggestsANewPlaceAtThePointChosenWithAPhotoAndSendsItOnce() {
        val bearer = signInAn()
        // The picker is opened in create mode at a Ho Chi Minh City coordinate; its OK button then
        // starts the new-place form.
        val picker = Robolectric.buildActivity(LocationActivity::class.java, LocationActivity.newIntent(app)
            .putExtra(LocationActivity.currentLocationKey, MFLocationCoordinate(10.7726, 106.6981) as Parcelable)
            .putExtra(LocationActivity.chooseLocationTypeKey, ChooseLocationType.CREATE as Parcelable)).setup().get()
        awaitMain { true }
        picker.findViewById<View>(R.id.locationOkButton).performClick()
        val form = Robolectric.buildActivity(SuggestAddNewPlaceActivity::class.java, shadowOf(picker).nextStartedActivity).setup().get()
        // Waits until the ward is filled, since the province, district and ward are all filled
        // from the chosen point.
        awaitMain { form.text(R.id.suggestAddNewPlaceWardTextInput).isNotEmpty() }
        assertEquals("Hồ Chí Minh", form.text(R.id.suggestAddNewPlaceProvinceTextInput))
        // one tap on the map preview opens the location picker once
        val map = form.findViewById<View>(R.id.suggestAddNewPlaceMap)
        // A down and an up at the same point 50 ms apart make one tap. The one-second idle lets
        // any delayed handlers run before the started activities are counted.
        val down = android.os.SystemClock.uptimeMillis()
        map.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, 50f, 50f, 0))
        map.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 50, android.view.MotionEvent.ACTION_UP, 50f, 50f, 0))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        // Drains every activity started for result until none is left, so a tap that opened the
        // picker twice would be counted as two.
        val started = generateSequence { shadowOf(form).nextStartedActivityForResult }.map { it.intent.component!!.className }
        assertEquals(1, started.count { it == LocationActivity::class.java.name })

        form.type(R.id.suggestAddNewPlaceNameTextInput, "Quán Cơm Tấm")
        form.pickFirstCategory()
        assertEquals("Nhà hàng", form.text(R.id.suggestAddNewPlaceCategoryTextInput))
        form.type(R.id.suggestAddNewPlaceContactTextInput, "0912345678")

        // With these permissions already granted, tapping the add-image button goes straight to
        // the image picker.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        form.findViewById<View>(R.id.suggestAddNewPlaceAddImageButton).performClick()
        // A small temporary file, whose name is checked against the sent photo at the end.
        val photo = File.createTempFile("photo", ".png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val pickerIntent = shadowOf(form).nextStartedActivityForResult.intent
        // Delivers the file's URI back to the form as the picker's OK result.
        shadowOf(form).receiveResult(pickerIntent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))

        val done = form.findViewById<View>(R.id.suggestAddNewPlaceDoneButton)
        // Two presses in a row; the count of one request below shows that the second press sends
        // nothing more.
        done.performClick()
        done.performClick()
        awaitMain { dialogMessage() == success }
        val sent = myRequests(bearer).filter { it.name == "Quán Cơm Tấm" }
        assertEquals(1, sent.size)
        // A new place is sent with the single request type "Create", and the category picked above
        // goes out as the type "restaurant".
        assertEquals(listOf("Create"), sent[0].requestTypes)
        assertEquals(listOf("restaurant"), sent[0].types)
        assertEquals("0912345678", sent[0].phoneNumber)
        assertTrue(sent[0].photos!!.single().name!!.endsWith(photo.name))
        // The ward is read from the address component whose types include admin_level_4.
        assertEquals("Phường Bến Thành", sent[0].addressComponents!!.first { it.types!!.contains("admin_level_4") }.name)
    }

    /**
     * Loads place p1 with a blocking call and shows the edit-place fragment over an AboutActivity
     * host. It waits for the fragment's view, then returns both, because the next screen is
     * started through the host.
     */
    private fun editChoice(): Pair<AboutActivity, EditPlaceFragment> {
        val place = runBlocking { PlaceService().getPlaceDetail("p1") }!!
        val host = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val choice = EditPlaceFragment.newInstance(place)
        choice.show(host.supportFragmentManager, EditPlaceFragment.editPlaceFragmentTag)
        awaitMain { choice.view != null }
        return host to choice
    }

    @Test
    fun suggestsAnEditOfAPlaceFromTheFormFilledFromIt() {
        val bearer = signInAn()
        val (host, choice) = editChoice()
        choice.requireView().findViewById<View>(R.id.editPlaceFragmentEdit).performClick()
        // The form is built from the intent the fragment started for result through its host.
        val form = Robolectric.buildActivity(SuggestAddNewPlaceActivity::class.java, shadowOf(host).nextStartedActivityForResult.intent).setup().get()
        awaitMain { form.text(R.id.suggestAddNewPlaceCategoryTextInput).isNotEmpty() }
        // The form comes filled from the place, down to the ward, before any change is typed.
        assertEquals("Nhà hàng Hồ Gươm", form.text(R.id.suggestAddNewPlaceNameTextInput))
        assertEquals("Phường Hàng Trống", form.text(R.id.suggestAddNewPlaceWardTextInput))

        form.type(R.id.suggestAddNewPlaceNameTextInput, "Nhà hàng Hồ Gươm Mới")
        // the website check's pattern is a hidden string (blank), so any website is refused: cleared here
        form.findViewById<View>(R.id.suggestAddNewPlaceDoneButton).performClick()
        assertEquals(form.getString(R.string.suggestAddNewPlaceWebsiteError), form.field(R.id.suggestAddNewPlaceWebsiteTextInput).error)
        // Clearing the website leaves the changed name as the only edit, and the second press then
        // goes through.
        form.type(R.id.suggestAddNewPlaceWebsiteTextInput, "")
        form.findViewById<View>(R.id.suggestAddNewPlaceDoneButton).performClick()
        awaitMain { dialogMessage() == success }
        val sent = myRequests(bearer).first()
        assertEquals("Nhà hàng Hồ Gươm Mới", sent.name)
        // An edit carries the place's id and the request type "Update".
        assertEquals("p1", sent.placeId)
        assertEquals(listOf("Update"), sent.requestTypes)
    }

    @Test
    fun suggestsDeletingAPlaceOnlyWithAReason() {
        val bearer = signInAn()
        val (host, choice) = editChoice()
        choice.requireView().findViewById<View>(R.id.editPlaceFragmentDeletePlace).performClick()
        val screen = Robolectric.buildActivity(SuggestDeletePlaceActivity::class.java, shadowOf(host).nextStartedActivityForResult.intent).setup().get()
        assertEquals("Nhà hàng Hồ Gươm", screen.findViewById<TextView>(R.id.deletePlaceName).text.toString())
        val before = myRequests(bearer).size

        // A reason made only of spaces sends nothing, which the unchanged count shows.
        screen.type(R.id.deletePlaceReasonTextInputLayout, "   ")
        screen.findViewById<View>(R.id.suggestDeletePlaceDoneText).performClick()
        awaitMain { true }
        assertEquals(before, myRequests(bearer).size)

        screen.type(R.id.deletePlaceReasonTextInputLayout, "Đã đóng cửa hẳn")
        // With a reason typed, Back is expected to add the fragment tagged requestDeletePlaceTag;
        // the done button is then pressed to send.
        screen.onBackPressed()
        awaitMain { screen.supportFragmentManager.findFragmentByTag("requestDeletePlaceTag") != null }
        screen.findViewById<View>(R.id.suggestDeletePlaceDoneText).performClick()
        awaitMain { dialogMessage() == success }
        val sent = myRequests(bearer).first()
        // A deletion is sent with the request type "DeleteVimap" and the place's id.
        assertEquals(listOf("DeleteVimap"), sent.requestTypes)
        assertEquals("p1", sent.placeId)
    }

    @Test
    fun listsMyContributionsAndPicksOne() {
        signInAn()
        val screen = Robolectric.buildActivity(ContentContributionActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.contentContributionList)
        // Waits for at least two contributions before reading two rows.
        awaitMain { screen.contentContributionAdapter.itemCount >= 2 }
        val rows = (0 until 2).map { list.row(it) }
        // Each row gives its name, type and status texts. The checks use contains, so they do not
        // depend on the order of the rows.
        val texts = rows.map { row -> listOf(R.id.placeEditName, R.id.placeEditType, R.id.placeEditStatus).map { row.findViewById<TextView>(it).text.toString() } }
        assertTrue(texts.toString(), texts.contains(listOf("Quán bún chả Hàng Mành", "Thêm mới", "Đang chờ duyệt")))
        assertTrue(texts.toString(), texts.contains(listOf("Nhà hàng Hồ Gươm", "Cập nhật", "Đã duyệt")))

        // Tapping the waiting contribution finishes with RESULT_OK and its edit model, whose id is
        // "e2".
        rows[texts.indexOfFirst { it[0] == "Quán bún chả Hàng Mành" }].performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val picked = shadowOf(screen).resultIntent.getParcelableExtra<Map4DBasePlace.PlaceEditModel>(ContentContributionActivity.placeEditModelKey)
        assertEquals("e2", picked!!.id)
    }

    private fun updateForm(bearer: String, id: String): SuggestAddNewPlaceActivity {
        val request = runBlocking { PlaceService().getPlaceEdit(bearer, id) }.result!!
        val intent = SuggestAddNewPlaceActivity.newIntent(app)
            .putExtra("placeDetailKey", request.toPlaceDetail())
            .putExtra(SuggestAddNewPlaceActivity.requestTypeKey, RequestTypeForPlace.UPDATE_REQUEST as Parcelable)
            .putExtra(SuggestAddNewPlaceActivity.requestEditRequestIdKey, id)
        val form = Robolectric.buildActivity(SuggestAddNewPlaceActivity::class.java, intent).setup().get()
        awaitMain { form.text(R.id.suggestAddNewPlaceCategoryTextInput).isNotEmpty() }
        form.onAddressInfoSelected(AddressInfo("01", "Hà Nội", "admin_level_2", "01", null), AddressLevel.PROVINCE)
        form.onAddressInfoSelected(AddressInfo("002", "Quận Hoàn Kiếm", "admin_level_3", "002", null), AddressLevel.DISTRICT)
        form.onAddressInfoSelected(AddressInfo("00070", "Phường Hàng Trống", "admin_level_4", "00070", null), AddressLevel.SUBDISTRICT)
        return form
    }

    @Test
    fun updatesAWaitingRequestButNotAnApprovedOne() {
        val bearer = signInAn()
        // e2 is the request still waiting for approval, so its update is expected to succeed.
        val waiting = updateForm(bearer, "e2")
        waiting.type(R.id.suggestAddNewPlaceNameTextInput, "Bún chả Hàng Mành")
        waiting.findViewById<View>(R.id.suggestAddNewPlaceDoneButton).performClick()
        awaitMain { dialogMessage() == success }
        val updated = runBlocking { PlaceService().getPlaceEdit(bearer, "e2") }.result!!
        assertEquals("Bún chả Hàng Mành", updated.name)
        assertEquals("00070", updated.addressComponents!!.first { it.types!!.contains("admin_level_4") }.code)

        // The success dialog is closed before the second form is opened.
        shownDialog()!!.dismiss()
        // e1 is the approved request, so its update is expected to end with the reject message
        // rather than the success one.
        val approved = updateForm(bearer, "e1")
        approved.type(R.id.suggestAddNewPlaceNameTextInput, "Hồ Gươm")
        approved.findViewById<View>(R.id.suggestAddNewPlaceDoneButton).performClick()
        awaitMain { dialogMessage() == app.getString(R.string.suggestAddNewPlaceErrorRejectMessage) }
    }
}
