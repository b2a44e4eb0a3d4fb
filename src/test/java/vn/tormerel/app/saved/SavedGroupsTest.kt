/*
 * Drives the saved-groups screens end to end under Robolectric in the Vietnamese locale, against
 * servers that signInAn starts fresh for the seed user before each test. Each test acts through
 * views, menus and dialogs, then uses awaitMain to wait until the Retrofit callbacks have run on
 * the main looper. It checks both what the screens show and what the server holds, read through
 * serverGroups. The seed data read here has two groups: g1 with places p1 and p2 and the pin l1,
 * and g2 holding p6.
 */
package vn.tormerel.app.saved

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import vn.tormerel.app.AppData
import vn.tormerel.app.R
import vn.tormerel.app.activity.AddPlaceNoteActivity
import vn.tormerel.app.activity.EditGroupActivity
import vn.tormerel.app.activity.GroupDetailActivity
import vn.tormerel.app.activity.NewGroupActivity
import vn.tormerel.app.activity.SaveToGroupActivity
import vn.tormerel.app.activity.row
import vn.tormerel.app.activity.settle
import vn.tormerel.app.adapter.EditGroupAdapter
import vn.tormerel.app.fragments.SavedListFragment
import vn.tormerel.app.models.BasePlace
import vn.tormerel.app.models.Place
import vn.tormerel.app.presenters.PlaceGroupServicePresenter
import vn.tormerel.app.services.PlaceService
import vn.tormerel.app.services.awaitMain
import vn.tormerel.app.services.signInAn
import vn.tormerel.types.MFLocationCoordinate

/** The jobs of the saved groups, each through its screens against the replacement servers, signed in as an. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "vi")
class SavedGroupsTest {
    /**
     * The cache is cleared before signing in, so group ids from an earlier test cannot leak in.
     * signInAn restarts the servers, so every test starts from the seed data.
     */
    @Before
    fun signIn() {
        AppData.clearMyLocationData()
        signInAn()
    }

    /**
     * Hosts the saved list in a bare activity, asks it to load with update, and waits until both
     * seed groups are bound. It returns the fragment together with its RecyclerView.
     */
    private fun savedList(): Pair<SavedListFragment, RecyclerView> {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = SavedListFragment.newInstance()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        fragment.update()
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.savedList)
        awaitMain { list.adapter!!.itemCount == 2 }
        return fragment to list
    }

    @Test
    fun listsMyGroupsWithTheirCountsAndShowsOrHidesOneOnTheMap() {
        val (fragment, list) = savedList()
        // Row 0 is g1. Its count of 3 takes in its two places and its pin.
        assertEquals("Yêu thích", list.row(0).text(R.id.groupName))
        assertEquals("3 địa điểm", list.row(0).text(R.id.numberOfPlaces))
        // Loading the list also fills AppData's membership; the place looked up as P1 matches its
        // stored id regardless of case.
        awaitMain { AppData.getGroupIds("P1") == listOf("g1") && AppData.getGroupIdsFromLocationId("l1") == listOf("g1") }

        // Each more button opens a popup menu. The three taps show the group on the map, hide it,
        // then show it again, so the menu offers the opposite choice after each one.
        list.row(0).findViewById<android.view.View>(R.id.moreButton).performClick()
        tapMenuItem("Hiện trên bản đồ")
        list.row(0).findViewById<android.view.View>(R.id.moreButton).performClick()
        tapMenuItem("Ẩn trên bản đồ")
        list.row(0).findViewById<android.view.View>(R.id.moreButton).performClick()
        tapMenuItem("Hiện trên bản đồ")

        // a refresh answered after the list's view has gone
        fragment.update()
        fragment.parentFragmentManager.beginTransaction().detach(fragment).commitNow()
        settle()
    }

    @Test
    fun createsAGroupWithATrimmedNameRefusingAnEmptyOrTakenOne() {
        // A name made only of spaces is refused with the empty-name alert, and the screen stays
        // open.
        val newGroup = Robolectric.buildActivity(NewGroupActivity::class.java).setup().get()
        newGroup.findViewById<EditText>(R.id.addPlace).setText("   ")
        newGroup.findViewById<android.view.View>(R.id.save).performClick()
        assertEquals(newGroup.string(R.string.emptyError), alertText())
        assertFalse(newGroup.isFinishing)
        // Surrounding spaces are trimmed before the name goes into the result intent under
        // newGroupKey.
        newGroup.findViewById<EditText>(R.id.addPlace).setText("  Quán ăn ")
        newGroup.findViewById<android.view.View>(R.id.save).performClick()
        assertEquals("Quán ăn", shadowOf(newGroup).resultIntent.getStringExtra(NewGroupActivity.newGroupKey))
        tapAlert(R.id.confirm_button)

        val (fragment, list) = savedList()
        // With spaces around it, an existing group's name still counts as taken, so the name is
        // trimmed before the check.
        fragment.addGroupName(" Muốn đến ")
        awaitMain { alertText() != null }
        assertEquals(fragment.getString(R.string.nameIsExist), alertText())
        tapAlert(R.id.confirm_button)
        // A new name is created on the server and shown as a third row, after which the server
        // holds three groups.
        fragment.addGroupName("Quán ăn")
        awaitMain { list.adapter!!.itemCount == 3 }
        assertEquals("Quán ăn", list.row(2).text(R.id.groupName))
        assertEquals(3, serverGroups().size)
    }

    @Test
    fun deletesAGroupAfterConfirmingAndForgetsItsMembers() {
        val (_, list) = savedList()
        // Waits until the load has recorded p6 in g2, so that the later empty lookup proves the
        // deletion rather than a load that never happened.
        awaitMain { AppData.getGroupIds("p6") == listOf("g2") }
        list.row(1).findViewById<android.view.View>(R.id.moreButton).performClick()
        tapMenuItem("Xóa")
        // Delete asks for confirmation first, and only the confirm button goes ahead.
        assertEquals(list.context.getString(R.string.deleteGroupConfirm), alertText())
        tapAlert(R.id.confirm_button)
        // Both the list and the cache drop g2, and the server keeps only g1.
        awaitMain { list.adapter!!.itemCount == 1 }
        awaitMain { AppData.getGroupIds("p6").isEmpty() }
        assertEquals(listOf("g1"), serverGroups().map { it.id })
    }

    @Test
    fun deletingTwoGroupsInQuickSuccessionRemovesBoth() {
        val (_, list) = savedList()
        list.row(0).findViewById<android.view.View>(R.id.moreButton).performClick()
        tapMenuItem("Xóa")
        tapAlert(R.id.confirm_button)
        // the second group is confirmed before the first one's answer has been handled
        awaitServerGroup("g1") { it == null }
        // Row 1 is still g2, because the first answer has not been handled and the list still
        // shows both rows.
        list.row(1).findViewById<android.view.View>(R.id.moreButton).performClick()
        tapMenuItem("Xóa")
        // Clicked directly rather than through tapAlert, since tapAlert first idles the looper,
        // which would let the first delete's answer run.
        org.robolectric.shadows.ShadowDialog.getLatestDialog()!!.findViewById<android.view.View>(R.id.confirm_button).performClick()
        // Once both answers are handled, the list is empty and the server holds no groups.
        awaitMain { list.adapter!!.itemCount == 0 }
        assertEquals(0, serverGroups().size)
    }

    @Test
    fun editsAGroupSendingItWholeOnlyWhenSomethingChanged() {
        // The group is taken from the server and passed whole in the intent, so the edit screen
        // starts from its stored content.
        val g1 = serverGroups().first { it.id == "g1" }
        val intent = Intent().putExtra(EditGroupActivity.locationGroupKey, g1)
        val unchanged = Robolectric.buildActivity(EditGroupActivity::class.java, intent).setup().get()
        val rows = unchanged.findViewById<RecyclerView>(R.id.editGroupPlaceList)
        // Three rows: g1's two places and its pin.
        awaitMain { rows.adapter!!.itemCount == 3 }
        // Done with no edit finishes with RESULT_CANCELED.
        unchanged.findViewById<android.view.View>(R.id.editGroupDone).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unchanged).resultCode)

        val edit = Robolectric.buildActivity(EditGroupActivity::class.java, intent).setup().get()
        val list = edit.findViewById<RecyclerView>(R.id.editGroupPlaceList)
        awaitMain { list.adapter!!.itemCount == 3 }
        // Renaming marks the screen as edited, so back asks whether to discard. Cancel keeps both
        // the screen and the rename.
        edit.findViewById<EditText>(R.id.editGroupName).setText("Yêu thích nhất")
        edit.onBackPressed()
        assertEquals(edit.string(R.string.discardChangeNotice), alertText())
        tapAlert(R.id.cancel_button)
        // a place picked in the search screen, twice: added once
        val p6 = runBlocking { PlaceGroupServicePresenter(PlaceService()).getPlaceGroupDetail(signedInToken(), "g2") }!!.placeInfos!![0]
        // Each round taps add, takes the search activity that was started, and answers it with
        // RESULT_OK and p6. The second answer adds no row, so the list ends at four.
        repeat(2) {
            edit.findViewById<android.view.View>(R.id.editGroupAddPlaceFAB).performClick()
            val search = shadowOf(edit).nextStartedActivityForResult
            shadowOf(edit).receiveResult(search.intent, Activity.RESULT_OK, Intent().putExtra("place", p6))
        }
        // the adapter counts from the presenter: each step waits for the list diff to land, and for
        // what the row's layout posted, so that no layout falls between a change and its diff
        awaitMain { (list.adapter as EditGroupAdapter).currentList.size == 4 }
        // Places come before pins, so row 3 is the pin l1, not p6. Deleting it is why the saved
        // group keeps p6 but has no pins.
        val added = list.row(3)
        shadowOf(Looper.getMainLooper()).idle()
        added.findViewById<android.view.View>(R.id.editGroupDeletePlaceButton).performClick()
        awaitMain { (list.adapter as EditGroupAdapter).currentList.size == 3 }
        // Done after the rename, the addition and the removal sends the group, and the screen
        // finishes with RESULT_OK once the answer arrives.
        edit.findViewById<android.view.View>(R.id.editGroupDone).performClick()
        awaitMain { edit.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        val saved = serverGroups().first { it.id == "g1" }
        assertEquals("Yêu thích nhất", saved.name)
        // The saved places keep their order, with p6 added at the end.
        assertEquals(listOf("p1", "p2", "p6"), saved.places!!.map { it.placeId })
        assertEquals(0, saved.locationInfos!!.size)
    }

    /**
     * Returns the stored TokenInfo, which getPlaceGroupDetail takes as it is, unlike the Bearer
     * string.
     */
    private fun signedInToken() = vn.tormerel.app.services.login.LoginClient
        .getInstance(org.robolectric.RuntimeEnvironment.getApplication()).tokenInfo

    @Test
    fun groupDetailListsPlacesThenPinsTakesANoteRemovesAnItemAndFliesToAPlace() {
        // opened without a group, it closes cleanly
        Robolectric.buildActivity(GroupDetailActivity::class.java).setup().destroy()
        val g1 = serverGroups().first { it.id == "g1" }
        // The coordinate is passed as the user's position, and the pin row's distance text is
        // expected to be filled.
        val intent = Intent().putExtra(GroupDetailActivity.locationGroupKey, g1)
            .putExtra(GroupDetailActivity.myLocationKey, MFLocationCoordinate(21.0285, 105.8542))
        val detail = Robolectric.buildActivity(GroupDetailActivity::class.java, intent).setup().get()
        val list = detail.findViewById<RecyclerView>(R.id.groupDetailList)
        // Places come first, each row in the layout whose ids match its photos, and the pin comes
        // last in the no-photo layout.
        awaitMain { list.adapter!!.itemCount == 3 }
        assertEquals("Nhà hàng Hồ Gươm", list.row(0).text(R.id.groupDetailGreaterThanOnePhotoPlaceName))
        assertEquals("Nhà hàng", list.row(0).text(R.id.groupDetailGreaterThanOnePhotoPlaceTypes))
        assertEquals("Nhà bạn", list.row(2).text(R.id.groupDetailNoPhotoPlaceName))
        assertTrue(list.row(2).text(R.id.groupDetailNoPhotoDistance).isNotEmpty())

        // a note for the second place
        list.row(1).findViewById<android.view.View>(R.id.groupDetailOnePhotoPlaceNoteHint).performClick()
        // The note screen is built from the intent the detail screen started, and its result is
        // fed back by hand through receiveResult.
        val started = shadowOf(detail).nextStartedActivityForResult
        val note = Robolectric.buildActivity(AddPlaceNoteActivity::class.java, started.intent).setup().get()
        note.findViewById<EditText>(R.id.addPlaceNoteAddNote).setText("Cà phê trứng")
        note.findViewById<android.view.View>(R.id.done).performClick()
        awaitMain { note.isFinishing }
        shadowOf(detail).receiveResult(started.intent, shadowOf(note).resultCode, shadowOf(note).resultIntent)
        // The note shows in row 1 and is stored on the server as p2's description.
        assertEquals("Cà phê trứng", list.row(1).text(R.id.groupDetailOnePhotoPlaceNote))
        assertEquals("Cà phê trứng", serverGroups().first { it.id == "g1" }.places!!.first { it.placeId == "p2" }.description)
        // a note screen closed while its note is being saved shows no error
        val closed = Robolectric.buildActivity(AddPlaceNoteActivity::class.java, started.intent).setup()
        closed.get().findViewById<EditText>(R.id.addPlaceNoteAddNote).setText("Bún chả")
        closed.get().findViewById<android.view.View>(R.id.done).performClick()
        // The screen is destroyed right after done, before the save's answer is handled. Once
        // settle returns, no alert may be showing.
        closed.pause().stop().destroy()
        settle()
        assertEquals(null, alertText())

        // the pin removed after confirming
        list.row(2).findViewById<android.view.View>(R.id.groupDetailNoPhotoMoreButton).performClick()
        tapMenuItem("Xóa")
        // Confirming removes the pin, and the header count falls from 3 to 2.
        tapAlert(R.id.confirm_button)
        awaitMain { list.adapter!!.itemCount == 2 }
        assertEquals("2 địa điểm", detail.findViewById<android.widget.TextView>(R.id.groupDetailNumberOfPlace).text.toString())

        // Tapping a place row ends the screen with RESULT_OK and puts the place under
        // placeSavedKey, here p1.
        list.row(0).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(detail).resultCode)
        assertEquals("p1", (shadowOf(detail).resultIntent.getParcelableExtra<BasePlace>(GroupDetailActivity.placeSavedKey) as Place).id)

        // two places removed in quick succession: the second is confirmed before the first one's answer is handled
        list.row(0).findViewById<android.view.View>(R.id.groupDetailGreaterThanOnePhotoMoreButton).performClick()
        tapMenuItem("Xóa")
        tapAlert(R.id.confirm_button)
        // Waits until the server has dropped p1, without running the looper, so the app's answer
        // to that removal is still queued.
        awaitServerGroup("g1") { it!!.places!!.none { p -> p.placeId == "p1" } }
        // Row 1 is still p2 in the one-photo layout, because the list has not yet been updated.
        list.row(1).findViewById<android.view.View>(R.id.groupDetailOnePhotoMoreButton).performClick()
        tapMenuItem("Xóa")
        // onOkButtonClick is called directly, without idling the looper, so the second removal
        // goes out before the first answer is handled.
        detail.onOkButtonClick()
        awaitMain { list.adapter!!.itemCount == 0 }
        assertEquals("0 địa điểm", detail.findViewById<android.widget.TextView>(R.id.groupDetailNumberOfPlace).text.toString())
    }

    @Test
    fun savesAPlaceToGroupsPreCheckedFromTheCacheAskingBeforeDroppingANote() {
        // Seeds AppData with the server's groups, since the pre-checked boxes are read from that
        // cache.
        runBlocking { AppData.updateMyListLocationData(serverGroups()) }
        val intent = Intent().putExtra(SaveToGroupActivity.placeIdKey, "p1").putExtra(SaveToGroupActivity.placeNameKey, "Nhà hàng Hồ Gươm")
        val save = Robolectric.buildActivity(SaveToGroupActivity::class.java, intent).setup().get()
        val list = save.findViewById<RecyclerView>(R.id.savedToGroup)
        awaitMain { list.adapter!!.itemCount == 2 }
        // p1 is in g1 only, so only row 0 starts checked.
        assertTrue(list.row(0).findViewById<CheckBox>(R.id.savedToGroupCheckbox).isChecked)
        assertFalse(list.row(1).findViewById<CheckBox>(R.id.savedToGroupCheckbox).isChecked)

        // g1 holds p1 with a note: unchecking asks first, also after its row is bound again
        list.adapter!!.notifyItemChanged(0)
        list.row(0).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The prompt is a DialogFragment, and exactly one must be showing.
        val ask = save.supportFragmentManager.fragments.filterIsInstance<androidx.fragment.app.DialogFragment>().single()
        // Confirming drops g1 for p1. Row 1 then checks g2, and done saves both choices.
        ask.requireView().findViewById<android.view.View>(R.id.uncheckSaveToGroupOkButton).performClick()
        list.row(1).performClick()
        save.findViewById<android.view.View>(R.id.done).performClick()
        awaitMain { save.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(save).resultCode)
        // The cache and the server agree: p1 now belongs to g2 only.
        assertEquals(listOf("g2"), AppData.getGroupIds("p1"))
        assertEquals(listOf("g2"), serverGroups().filter { g -> g.places!!.any { it.placeId == "p1" } }.map { it.id })
    }
}
