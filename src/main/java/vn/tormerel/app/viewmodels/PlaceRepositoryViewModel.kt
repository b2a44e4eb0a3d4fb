/*
 * Turns repository place searches into paged UiModel items, picking each item's kind from the
 * search type and photo count, and remembers the last search text and type.
 */
package vn.tormerel.app.viewmodels

import androidx.lifecycle.ViewModel
import androidx.paging.PagingData
import androidx.paging.map

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

import vn.tormerel.app.adapter.UiModel
import vn.tormerel.app.data.PlaceRepository
import vn.tormerel.app.models.Place

class PlaceRepositoryViewModel(
    private val placeRepository: PlaceRepository
): ViewModel() {

    var currentType : String = ""
        private set

    var prevTextSearch: String = ""

    fun getPlaces(): List<Place>? {
        return placeRepository.getPlacePagingSource()?.getPlaces()
    }

    fun searchPlace(textSearch : String? = null, location: String? = null, types: Array<String>? = null): Flow<PagingData<UiModel>> {
        // A null textSearch leaves the previous text in place.
        textSearch?.let {
            prevTextSearch = it
        }
        // Only the first type is kept, and null or empty types give "". The mapping reads this
        // field for each page, so a later search changes it for older streams too.
        currentType = if(types.isNullOrEmpty()) "" else types.first()
        return placeRepository.getPlaceResultStreamFromTextSearch(textSearch, location, types ).map { pagingData ->
            pagingData.map { place ->
                val photos = place.photos
                // "ATM" or "atm" takes priority over any photo count.
                if(currentType == "ATM" || currentType == "atm")
                    UiModel.PlaceOfTypeATMItemModel(place)
                else if(photos.isNullOrEmpty())
                    UiModel.PlaceOfTypeNoPhotoItemModel(place)
                else if(photos.size == 1)
                    UiModel.PlaceOfTypeOnePhotoItemModel(place)
                else
                    UiModel.PlaceOfTypeManyPhotoItemModel(place)
            }
        }
    }
}
