package vn.tormerel.app.fragments

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import vn.tormerel.app.AppData

/**
 * Fetches on IO only when AppData has no cached types; a null result caches nothing and any
 * exception is ignored.
 */
private suspend fun DiscoveryFragment.cachePlaceTypesIfNeeded() {
    if (!AppData.isTypeCached()) {
        try {
            withContext(Dispatchers.IO) {
                val types = placeService.getPlaceTypeCategory()?.toMutableList() ?: return@withContext
                AppData.cachePlaceTypes(types)
            }
        } catch (ex: Exception) {
            // Failures while caching place types are ignored
        }
    }
}
