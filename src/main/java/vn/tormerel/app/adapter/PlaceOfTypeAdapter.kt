/*
 * Shows a paged list of places in four row layouts, chosen by the subtype of each UiModel. The
 * layout resource id serves as the view type. getItemViewType picks it, and onCreateViewHolder
 * maps it back to a holder. Every subtype binds through the same presenter call, with the
 * position, the holder cast to PlaceOfTypeItemView, and the item's place. DiffUtil decides row
 * identity by subtype plus place id.
 */
package vn.tormerel.app.adapter

import android.view.ViewGroup

import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import vn.tormerel.app.R
import vn.tormerel.app.adapter.holders.PlaceOfTypeATMViewHolder
import vn.tormerel.app.adapter.holders.PlaceOfTypeNoPhotoViewHolder
import vn.tormerel.app.adapter.holders.PlaceOfTypeOnePhotoViewHolder
import vn.tormerel.app.adapter.holders.PlaceOfTypeViewHolder
import vn.tormerel.app.presenters.PlaceOfTypeItemView
import vn.tormerel.app.presenters.PlaceOfTypePresenter

class PlaceOfTypeAdapter(private val presenter: PlaceOfTypePresenter) :
    PagingDataAdapter<UiModel, RecyclerView.ViewHolder>(UI_MODEL_COMPARATOR) {

    /**
     * Created once per adapter and passed only to PlaceOfTypeViewHolder. Every many-photo holder
     * therefore receives the same pool instance.
     */
    private val viewPool = RecyclerView.RecycledViewPool()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The ATM layout has no branch of its own. It falls into else, as does any other
        // unexpected view type.
        return when (viewType) {
            R.layout.place_of_type_no_photo_item_view -> {
                PlaceOfTypeNoPhotoViewHolder.create(
                    parent,
                    presenter
                )
            }
            R.layout.place_of_type_one_photo_item_view -> {
                PlaceOfTypeOnePhotoViewHolder.create(
                    parent,
                    presenter
                )
            }
            R.layout.place_types_item -> {
                PlaceOfTypeViewHolder.create(
                    parent,
                    presenter,
                    viewPool
                )
            }
            else -> {
                PlaceOfTypeATMViewHolder.create(
                    parent,
                    presenter
                )
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // getItem returns null for a placeholder that PagingDataAdapter has not loaded yet. Here
        // that case ends in UnsupportedOperationException.
        return when (getItem(position)) {
            is UiModel.PlaceOfTypeNoPhotoItemModel -> {
                R.layout.place_of_type_no_photo_item_view
            }
            is UiModel.PlaceOfTypeOnePhotoItemModel -> {
                R.layout.place_of_type_one_photo_item_view
            }
            is UiModel.PlaceOfTypeManyPhotoItemModel -> {
                R.layout.place_types_item
            }
            is UiModel.PlaceOfTypeATMItemModel -> {
                R.layout.place_of_type_atm_item_view
            }
            null -> {
                throw UnsupportedOperationException("Unknown UiModel")
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Every holder built by onCreateViewHolder must implement PlaceOfTypeItemView; otherwise
        // the casts below throw ClassCastException.
        when (val item = getItem(position)) {
            is UiModel.PlaceOfTypeNoPhotoItemModel -> presenter.onBindPlaceOfTypeAtPosition(
                position,
                holder as PlaceOfTypeItemView,
                item.place
            )
            is UiModel.PlaceOfTypeOnePhotoItemModel -> presenter.onBindPlaceOfTypeAtPosition(
                position,
                holder as PlaceOfTypeItemView,
                item.place
            )
            is UiModel.PlaceOfTypeManyPhotoItemModel -> presenter.onBindPlaceOfTypeAtPosition(
                position,
                holder as PlaceOfTypeItemView,
                item.place
            )
            is UiModel.PlaceOfTypeATMItemModel -> presenter.onBindPlaceOfTypeAtPosition(
                position,
                holder as PlaceOfTypeItemView,
                item.place
            )
            // A null item here leaves the row unbound.
            null -> {}
        }
    }

    companion object {
        private val UI_MODEL_COMPARATOR = object : DiffUtil.ItemCallback<UiModel>() {
            // Compares with ==, which uses the subtypes' equals. When it returns false, the row is
            // rebound.
            override fun areContentsTheSame(oldItem: UiModel, newItem: UiModel): Boolean {
                return oldItem == newItem
            }

            // Two items match only when they share both subtype and place id. Example: place 7
            // that changes from OnePhoto to ManyPhoto is not the same item. DiffUtil treats it as
            // a removal and an insert, which also gives the row its new layout.
            override fun areItemsTheSame(oldItem: UiModel, newItem: UiModel): Boolean {
                return ((oldItem is UiModel.PlaceOfTypeNoPhotoItemModel && newItem is UiModel.PlaceOfTypeNoPhotoItemModel)
                        && oldItem.place.id == newItem.place.id)
                        || ((oldItem is UiModel.PlaceOfTypeOnePhotoItemModel && newItem is UiModel.PlaceOfTypeOnePhotoItemModel)
                        && oldItem.place.id == newItem.place.id)
                        || ((oldItem is UiModel.PlaceOfTypeManyPhotoItemModel && newItem is UiModel.PlaceOfTypeManyPhotoItemModel)
                        && oldItem.place.id == newItem.place.id)
                        || ((oldItem is UiModel.PlaceOfTypeATMItemModel && newItem is UiModel.PlaceOfTypeATMItemModel)
                        && oldItem.place.id == newItem.place.id)
            }
        }
    }
}
