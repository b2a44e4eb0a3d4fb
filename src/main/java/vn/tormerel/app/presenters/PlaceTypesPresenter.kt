/*
 * Serves the fixed row of place-type shortcuts on the discovery screen. The adapter asks
 * getPlaceTypesSize for the count, binds each position from placeTypes, and reports taps through
 * onItemClickAtPosition. A tap either starts a search by type or, for the entry with an empty
 * typeSearch, opens the screen with more types. This class never changes the list, so a position
 * always maps to the same entry.
 */
package vn.tormerel.app.presenters

import java.lang.ref.WeakReference

import vn.tormerel.app.R
import vn.tormerel.app.adapter.holders.PlaceTypeViewHolder
import vn.tormerel.app.models.PlaceType
import vn.tormerel.app.ui.DiscoveryView

class PlaceTypesPresenter(private val discoveryViewWeakReference: WeakReference<DiscoveryView>) {

    /**
     * The list order is the on-screen order. The last entry, with both strings empty, is the one
     * whose empty typeSearch sends taps to goToMoreTypeScreen.
     */
    private val placeTypes: MutableList<PlaceType> = mutableListOf(
        PlaceType(
            "Nh\u00e0 h\u00e0ng",
            "restaurant",
            R.string.discoveryFragmentScrollViewRestaurant, "#FF0000",
            R.drawable.ic_discovery_screen_restaurant
        ),
        PlaceType(
            "ATM", "atm",
            R.string.discoveryFragmentScrollViewATM, "#909CE1",
            R.drawable.ic_discovery_screen_atm
        ),
        PlaceType(
            "C\u00e0 ph\u00ea", "cafe",
            R.string.discoveryFragmentScrollViewCoffee, "#FF9E67",
            R.drawable.ic_discovery_screen_coffe
        ),
        PlaceType(
            "B\u00e3i \u0111\u1ed7 xe", "parking",
            R.string.discoveryFragmentScrollViewCarPark, "#3F7E00",
            R.drawable.ic_discovery_screen_car_park
        ),
        PlaceType(
            "Tr\u01b0\u1eddng h\u1ecdc", "school",
            R.string.discoveryFragmentScrollViewSchool, "#508FF4",
            R.drawable.ic_discovery_screen_school
        ),
        PlaceType(
            "", "",
            R.string.discoveryFragmentScrollViewMore, "#707070",
            R.drawable.ic_discovery_screen_more
        )
    )

    fun getPlaceTypesSize(): Int {
        return placeTypes.size
    }

    /**
     * position must lie in 0 until getPlaceTypesSize(); any other value throws from the list
     * index.
     */
    fun onBindPlaceTypeAtPosition(position: Int, holder: PlaceTypeViewHolder) {
        val type = placeTypes[position]
        updateIcon(type, holder)
        updateBackgroundColor(type, holder)
        updatePlaceTypeName(type, holder)
    }

    private fun updateIcon(placeType: PlaceType, holder: PlaceTypeViewHolder) {
        // Icon, colour and name resource come straight from the PlaceType entry; the holder turns
        // them into views.
        holder.updateIcon(placeType.icon)
    }

    private fun updateBackgroundColor(placeType: PlaceType, holder: PlaceTypeViewHolder) {
        holder.updateBackgroundColor(placeType.color)
    }

    private fun updatePlaceTypeName(placeType: PlaceType, holder: PlaceTypeViewHolder) {
        holder.updatePlaceTypeName(placeType.nameResourceId)
    }

    /**
     * textSearch is passed on unchanged, and every shortcut tap passes the same true argument. If
     * the screen is gone, the tap is ignored.
     */
    fun onItemClickAtPosition(position: Int, textSearch: String) {
        val typeSearch = placeTypes[position].typeSearch
        discoveryViewWeakReference.get()?.apply {
            if (typeSearch.isEmpty()) {
                goToMoreTypeScreen()
            } else {
                searchPlaceByType(textSearch, typeSearch, true)
            }
        }
    }
}
