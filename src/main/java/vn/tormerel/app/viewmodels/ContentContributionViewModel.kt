/*
 * Passes the repository's paged stream of place edits for the given authorization string to the
 * UI, with no caching or mapping of its own.
 */
package vn.tormerel.app.viewmodels

import androidx.lifecycle.ViewModel
import androidx.paging.PagingData

import kotlinx.coroutines.flow.Flow

import vn.tormerel.app.data.ContentContributionRepository
import vn.tormerel.app.models.Map4DBasePlace

class ContentContributionViewModel(
    private val contentContributionRepository: ContentContributionRepository
): ViewModel() {

    fun getPlaceEditList(authorization: String) : Flow<PagingData<Map4DBasePlace.PlaceEditModel>> {
        return contentContributionRepository.getPlaceEditList(authorization)
    }
}
