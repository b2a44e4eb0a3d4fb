/*
 * Shows paged search results as rows, delegating row rendering to a PlaceSearchPagingPresenter
 * that every view holder shares. Paging supplies UiModel items, and the comparator in the
 * companion tells DiffUtil which rows are the same place so it can animate changes. Each bound
 * item hands its place to the presenter together with the holder.
 */
package vn.tormerel.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil

import vn.tormerel.app.R
import vn.tormerel.app.adapter.holders.PlaceSearchPagingViewHolder
import vn.tormerel.app.presenters.PlaceSearchPagingPresenter

class PlaceSearchAdapter(private val presenter: PlaceSearchPagingPresenter) :
    PagingDataAdapter<UiModel, PlaceSearchPagingViewHolder>(uiModelComparator) {

    companion object {
        /**
         * Kotlin's && binds tighter than ||, so two items match only when both are the same one of
         * the three photo variants and share a place id; any other pairing returns false.
         */
        private val uiModelComparator = object : DiffUtil.ItemCallback<UiModel>() {
            override fun areItemsTheSame(oldItem: UiModel, newItem: UiModel): Boolean {
                return oldItem is UiModel.PlaceOfTypeNoPhotoItemModel &&
                        newItem is UiModel.PlaceOfTypeNoPhotoItemModel &&
                        oldItem.place.id == newItem.place.id ||
                        oldItem is UiModel.PlaceOfTypeOnePhotoItemModel &&
                        newItem is UiModel.PlaceOfTypeOnePhotoItemModel &&
                        oldItem.place.id == newItem.place.id ||
                        oldItem is UiModel.PlaceOfTypeManyPhotoItemModel &&
                        newItem is UiModel.PlaceOfTypeManyPhotoItemModel &&
                        oldItem.place.id == newItem.place.id
            }

            // Relies on UiModel equality, so the contents count as unchanged only when the two
            // models compare equal.
            override fun areContentsTheSame(oldItem: UiModel, newItem: UiModel): Boolean =
                oldItem == newItem
        }
    }

    /**
     * Every row inflates the same layout; viewType is not used here.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaceSearchPagingViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_search_place, parent, false)
        return PlaceSearchPagingViewHolder(view, presenter)
    }

    override fun onBindViewHolder(holder: PlaceSearchPagingViewHolder, position: Int) {
        // getItem can return null for a position whose data is not loaded yet, and such a row is
        // left unbound.
        val uiModel = getItem(position)
        if (uiModel != null) {
            // Each variant passes its place to the same presenter call, so how a row looks is
            // decided by the presenter, not by separate layouts here.
            when (uiModel) {
                is UiModel.PlaceOfTypeNoPhotoItemModel -> {
                    presenter.onBindPlaceAtPosition(holder, uiModel.place)
                }
                is UiModel.PlaceOfTypeOnePhotoItemModel -> {
                    presenter.onBindPlaceAtPosition(holder, uiModel.place)
                }
                is UiModel.PlaceOfTypeManyPhotoItemModel -> {
                    presenter.onBindPlaceAtPosition(holder, uiModel.place)
                }
                is UiModel.PlaceOfTypeATMItemModel -> {
                    presenter.onBindPlaceAtPosition(holder, uiModel.place)
                }
            }
        }
    }
}
