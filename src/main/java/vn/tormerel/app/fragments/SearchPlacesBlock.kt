package vn.tormerel.app.fragments

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.withContext
import vn.tormerel.app.AppData

internal class SearchPlacesBlock(
    private val fragment: DiscoveryFragment,
    private val query: String,
    private val locationByString: String,
    private val types: Array<String>
) {

    @Throws(Exception::class)
    suspend fun search() {
        if (!AppData.isTypeCached()) {
            try {
                withContext(Dispatchers.IO) {
                    SearchTypesLoader@this
                }
            } catch (e: java.lang.Exception) {
                // ignored, the search still runs
            }
        }
        // Debounce plus collectLatest means only a result that stays unchanged for 600 ms reaches
        // the list, and a newer result cancels a pending UI update.
        fragment.placeViewModel.searchPlace(query, locationByString, types)
            .debounce(600)
            .collectLatest {
                // The list update runs on the main thread.
                withContext(Dispatchers.Main) {
                    fragment.updatePlaceList(it)
                }
            }
    }
}
