/*
 * Feeds paged PlaceEditModel items into a RecyclerView. PagingDataAdapter loads and diffs the
 * pages, and ContentContributionListPresenter creates each holder. Binding hands the presenter
 * both the holder and the loaded item.
 */
package vn.tormerel.app.adapter

import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import vn.tormerel.app.adapter.holders.ContentContributionItemViewHolder
import vn.tormerel.app.models.Map4DBasePlace
import vn.tormerel.app.presenters.ContentContributionListPresenter

class ContentContributionPagingAdapter(
    private val contentContributionListPresenter: ContentContributionListPresenter
): PagingDataAdapter<Map4DBasePlace.PlaceEditModel, ContentContributionItemViewHolder>(
    placeEditModelDiffCallBack
) {

    companion object {
        private val placeEditModelDiffCallBack = object : DiffUtil.ItemCallback<Map4DBasePlace.PlaceEditModel>() {
            override fun areItemsTheSame(
                oldItem: Map4DBasePlace.PlaceEditModel,
                newItem: Map4DBasePlace.PlaceEditModel
            ): Boolean {
                // Rows match by id, and areContentsTheSame then uses equality to decide whether a
                // matched row needs rebinding.
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(
                oldItem: Map4DBasePlace.PlaceEditModel,
                newItem: Map4DBasePlace.PlaceEditModel
            ): Boolean {
                return oldItem == newItem
            }

        }
    }

    override fun onBindViewHolder(holder: ContentContributionItemViewHolder, position: Int) {
        // getItem returns null for a not-yet-loaded placeholder position. The elvis return then
        // skips binding and leaves the holder as it was.
        contentContributionListPresenter.onBindPlaceEditViewHolder(holder, getItem(position) ?: return)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ContentContributionItemViewHolder {
        return ContentContributionItemViewHolder.create(parent, contentContributionListPresenter)
    }


}
