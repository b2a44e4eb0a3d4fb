/*
 * Supplies the loading or error row shown beside a paged place list, passing the retry callback to
 * each holder at creation and the current LoadState on each bind.
 */
package vn.tormerel.app.adapter

import android.view.ViewGroup

import androidx.paging.LoadState
import androidx.paging.LoadStateAdapter

import vn.tormerel.app.adapter.holders.SearchPlaceOfTypeLoadStateViewHolder

class SearchPlaceOfTypeLoadStateAdapter(private val retry: () -> Unit) :
    LoadStateAdapter<SearchPlaceOfTypeLoadStateViewHolder>() {
    override fun onBindViewHolder(
        holder: SearchPlaceOfTypeLoadStateViewHolder,
        loadState: LoadState
    ) {
        holder.bind(loadState)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        loadState: LoadState
    ): SearchPlaceOfTypeLoadStateViewHolder {
        // The holder gets retry once at creation; later binds only change the shown state.
        return SearchPlaceOfTypeLoadStateViewHolder.create(parent, retry)
    }
}
