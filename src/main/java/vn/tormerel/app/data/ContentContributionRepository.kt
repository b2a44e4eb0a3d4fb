/*
 * Turns PlaceService's paged place-edit requests into a Paging flow. Each refresh builds a new
 * PlaceEditPagingSource. That source sends the authorization string with a page number and a load
 * size, and maps the answer to a page or an error.
 */
package vn.tormerel.app.data

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.PagingState
import kotlinx.coroutines.flow.Flow
import vn.tormerel.app.models.Map4DBasePlace
import vn.tormerel.app.services.PlaceService

/**
 * The signed-in user's place-edit requests, newest first, page by page.
 */
class ContentContributionRepository(private val placeService: PlaceService) {
    fun getPlaceEditList(authorization: String): Flow<PagingData<Map4DBasePlace.PlaceEditModel>> {
        // initialLoadSize equals pageSize so that every load asks for the same size, which the
        // page-times-size check in load relies on.
        return Pager(PagingConfig(pageSize = PAGE_SIZE, initialLoadSize = PAGE_SIZE, enablePlaceholders = false)) {
            PlaceEditPagingSource(placeService, authorization)
        }.flow
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}

/**
 * Pages are numbered from 0; a page that reaches the total, or comes back empty, is the last.
 */
class PlaceEditPagingSource(
    private val placeService: PlaceService,
    private val authorization: String
) : PagingSource<Int, Map4DBasePlace.PlaceEditModel>() {
    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Map4DBasePlace.PlaceEditModel> {
        val page = params.key ?: 0
        return try {
            val response = placeService.getPlaceEditList(authorization, page, params.loadSize)
            // Any code other than "ok", in any case, or no code at all, becomes an error carrying
            // the server's message.
            if (response.code?.lowercase() != "ok") return LoadResult.Error(IllegalStateException(response.message))
            val data = response.result?.data.orEmpty()
            // With a load size of 20 and a total of 45, page 1 reaches 40 and points to page 2,
            // which reaches 60 and is the last. A missing total counts as 0, so paging ends after
            // the first page.
            val isLast = data.isEmpty() || (page + 1) * params.loadSize >= (response.result?.total ?: 0)
            LoadResult.Page(data, if (page == 0) null else page - 1, if (isLast) null else page + 1)
        } catch (e: Exception) {
            LoadResult.Error(e)
        }
    }

    override fun getRefreshKey(state: PagingState<Int, Map4DBasePlace.PlaceEditModel>): Int? = null
}
