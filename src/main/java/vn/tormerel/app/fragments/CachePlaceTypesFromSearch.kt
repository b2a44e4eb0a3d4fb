package vn.tormerel.app.fragments

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import vn.tormerel.app.AppData

/**
 * Always fetches on IO, even if cached; exceptions propagate and a null result caches nothing.
 */
private suspend fun DiscoveryFragment.cachePlaceTypesFromSearch() = withContext(Dispatchers.IO) {
    val types = placeService.getPlaceTypeCategory()?.toMutableList() ?: return@withContext
    AppData.cachePlaceTypes(types)
}
