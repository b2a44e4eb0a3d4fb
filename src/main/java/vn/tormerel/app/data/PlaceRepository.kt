package vn.tormerel.app.data

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.PagingState
import kotlinx.coroutines.flow.Flow
import vn.tormerel.app.models.Place
import vn.tormerel.app.services.PlaceService

/**
 * Paged text search over the backend. Each new search gets a new paging source; the latest one is
 * kept so its loaded places can be read.
 */
class PlaceRepository(private val placeService: PlaceService) {
    private var placePagingSource: PlaceSearchPagingSource? = null

    fun getPlacePagingSource(): PlaceSearchPagingSource? = placePagingSource

    fun getPlaceResultStreamFromTextSearch(textSearch: String?, location: String?, types: Array<String>?): Flow<PagingData<Place>> {
        return Pager(PagingConfig(pageSize = PAGE_SIZE, initialLoadSize = PAGE_SIZE, enablePlaceholders = false)) {
            PlaceSearchPagingSource(placeService, textSearch, location, types).also { placePagingSource = it }
        }.flow
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}

/**
 * Pages are numbered from 0; a page that reaches the total, or comes back empty, is the last.
 */
class PlaceSearchPagingSource(
    private val placeService: PlaceService,
    private val textSearch: String?,
    private val location: String?,
    private val types: Array<String>?
) : PagingSource<Int, Place>() {
    private val places = mutableListOf<Place>()

    fun getPlaces(): List<Place>? = places

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Place> {
        val page = params.key ?: 0
        return try {
            val response = placeService.searchPlaceByText(textSearch, location, types, page, params.loadSize)
            if (response.code?.lowercase() != "ok") return LoadResult.Error(IllegalStateException(response.message))
            val data = response.result?.data.orEmpty()
            places.addAll(data)
            val isLast = data.isEmpty() || (page + 1) * params.loadSize >= (response.result?.total ?: 0)
            LoadResult.Page(data, if (page == 0) null else page - 1, if (isLast) null else page + 1)
        } catch (e: Exception) {
            LoadResult.Error(e)
        }
    }

    override fun getRefreshKey(state: PagingState<Int, Place>): Int? = null
}
