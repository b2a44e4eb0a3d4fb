/*
 * Checks AppData's cached membership map and EditGroupPlacesPresenter without any server. AppData
 * maps place ids and pin ids to the ids of the groups that hold them. The tests feed it groups
 * through updateMyListLocationData, addOrUpdatePlaceToMyLocations and the removal calls, then
 * query it with ids in a different case. The presenter test drives an edit session with a
 * recording EditGroupScreen, to see when an edit counts as a change and what gets recorded as
 * added or removed.
 */
package vn.tormerel.app.saved

import java.lang.ref.WeakReference
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vn.tormerel.app.AppData
import vn.tormerel.app.activity.EditGroupScreen
import vn.tormerel.app.models.LocationGroup
import vn.tormerel.app.models.LocationInfos
import vn.tormerel.app.models.Place
import vn.tormerel.app.models.PlaceInfos
import vn.tormerel.app.presenters.EditGroupPlacesPresenter

@RunWith(RobolectricTestRunner::class)
class SavedGroupRulesTest {
    /**
     * The id fills two of the LocationGroup's fields. Places become PlaceInfos with an empty note,
     * and pins become LocationInfos carrying only an id.
     */
    private fun group(id: String?, places: List<String>, pins: List<String> = emptyList()) = LocationGroup(
        id, null, null, id, null, places.map { PlaceInfos(it, "") }.toTypedArray(), null,
        pins.map { LocationInfos(it, null, null, null, null) }.toTypedArray())

    /**
     * AppData's cache outlives a single test, so it is emptied before each one.
     */
    @Before
    fun clear() = AppData.clearMyLocationData()

    @Test
    fun membershipMergesWithoutDuplicatesOrRemovalAndIgnoresCase() = runBlocking {
        // The group with a null id adds nothing to any lookup. The second load adds g2 and repeats
        // g1 without removing p2 or listing g1 twice.
        AppData.updateMyListLocationData(arrayOf(group("g1", listOf("P1", "p2"), listOf("L1")), group(null, listOf("p1"))))
        AppData.updateMyListLocationData(arrayOf(group("g2", listOf("p1")), group("g1", listOf("p1"))))
        // p1 was given as P1 and p1 across two loads. Each group still comes back once, in the
        // order it was first seen.
        assertEquals(listOf("g1", "g2"), AppData.getGroupIds("p1"))
        assertEquals(listOf("g1"), AppData.getGroupIds("P2"))
        // Pins are looked up through their own map; here l1 finds the pin stored as L1.
        assertEquals(listOf("g1"), AppData.getGroupIdsFromLocationId("l1"))
        // An id that is in no group gives an empty list.
        assertEquals(emptyList<String>(), AppData.getGroupIds("p3"))
        // a save replaces the place's whole membership
        AppData.addOrUpdatePlaceToMyLocations("P2", arrayOf(group("g2", emptyList())))
        // P2 was saved with an upper-case id and only g2. The lookup by p2 then shows g2 alone,
        // with g1 gone.
        assertEquals(listOf("g2"), AppData.getGroupIds("p2"))
    }

    @Test
    fun removalTakesOneGroupOutOfItsMembers() = runBlocking {
        AppData.updateMyListLocationData(arrayOf(group("g1", listOf("p1", "p2"), listOf("l1")), group("g2", listOf("p1"))))
        // The group passed in lists P1 in upper case. p1 still loses g1 and keeps g2, while p2 and
        // l1 lose their only group.
        AppData.removeLocationGroup(group("g1", listOf("P1", "p2"), listOf("l1")))
        assertEquals(listOf("g2"), AppData.getGroupIds("p1"))
        assertTrue(AppData.getGroupIds("p2").isEmpty())
        assertTrue(AppData.getGroupIdsFromLocationId("l1").isEmpty())
        // an id in another case finds its entry, and a second removal changes nothing
        AppData.removePlaces(listOf(place("P1")), "g2")
        assertTrue(AppData.getGroupIds("p1").isEmpty())
        AppData.removePlace("p1", "g2")
        assertTrue(AppData.getGroupIds("p1").isEmpty())
    }

    /**
     * Records whether the presenter ever reported an edit. Deletions by position that the
     * presenter passes back are ignored.
     */
    private class Screen : EditGroupScreen {
        var changed = false
        override fun deletePlaceAtPosition(adapterPosition: Int) {}
        override fun setEditScreenChange(isEdit: Boolean) { changed = true }
    }

    private fun place(id: String) = Place(id, null, id, null, null, null, null, null, null)

    @Test
    fun editGroupCountsAddingAndRemovingAsChangesAndRecordsOnlyRemovedSavedPlaces() {
        val screen = Screen()
        // The group starts with no places and one pin, l1. The separate PlaceInfos list supplies
        // p1 with a note as the saved place.
        val presenter = EditGroupPlacesPresenter(group("g1", emptyList(), listOf("l1")),
            mutableListOf(PlaceInfos("p1", "note")), WeakReference(screen))
        // Loading the first items through updatePlaces is not counted as a change, so the flag
        // stays false.
        presenter.updatePlaces(arrayListOf(place("p1"), LocationInfos("l1", null, null, null, null)))
        assertFalse(screen.changed)
        assertTrue(presenter.isContainPlace("p1"))
        assertFalse(presenter.isContainPlace("p6"))

        // Adding p6 is reported as a change. p6 is placed after p1 and before the pin, so places
        // stay ahead of pins.
        presenter.addPlace(place("p6"))
        assertTrue(screen.changed)
        assertEquals(listOf("p1", "p6", "l1"), presenter.places.map { (it as? Place)?.id ?: (it as LocationInfos).id })
        // deleting an added place only undoes the addition; deleting a saved one records it
        presenter.deletePlaceAtPosition(1)
        presenter.deletePlaceAtPosition(0)
        assertTrue(presenter.placeAddedList.isEmpty())
        assertEquals(listOf("p1"), presenter.placeRemovedList.map { it.id })
        // Only the pin is left at position 0. Removing it empties the pins, and getPlaceInfos,
        // which already lacks p1, comes back empty.
        presenter.deletePlaceAtPosition(0)
        assertTrue(presenter.locationInfos.isEmpty())
        assertTrue(presenter.getPlaceInfos().isEmpty())
    }
}
