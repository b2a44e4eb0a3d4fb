/*
 * Shows place images in one of two layouts, chosen by the size of the presenter's image list. Zero
 * or one image uses the single-image layout; more images use the multi-image layout. The image
 * list lives in the presenter. updatePlaceImageList forwards a new array to it and redraws.
 */
package vn.tormerel.app.adapter

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import vn.tormerel.app.R
import vn.tormerel.app.adapter.holders.PlaceDetailGreaterThanOneImageViewHolder
import vn.tormerel.app.adapter.holders.PlaceDetailLessThanOneImageViewHolder
import vn.tormerel.app.models.PhotoDetail
import vn.tormerel.app.presenters.PlaceDetailImagePresenter

class PlaceDetailImageAdapter(
    private val presenter: PlaceDetailImagePresenter
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The choice depends on the list size, not on the position, so all rows share one layout. With
     * 0 or 1 image, every row uses the single-image layout. With 3 images, all three rows use the
     * multi-image layout.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            (presenter.placeImageListSize <= 1) -> {
                R.layout.place_detail_less_than_one_image_item_view
            }
            else -> {
                R.layout.place_detail_greater_than_one_image_item_view
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The layout id doubles as the view type. Any value other than the single-image layout
        // gets the multi-image holder.
        return when (viewType) {
            R.layout.place_detail_less_than_one_image_item_view -> {
                PlaceDetailLessThanOneImageViewHolder.create(
                    parent,
                    presenter
                )
            }
            else -> {
                PlaceDetailGreaterThanOneImageViewHolder.create(
                    parent,
                    presenter
                )
            }
        }
    }

    /**
     * With an empty list, position 0 is still bound, so the presenter receives a position past its
     * list.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is PlaceDetailLessThanOneImageViewHolder -> presenter.onBindPlaceDetailImageAtPosition(
                position,
                holder
            )
            is PlaceDetailGreaterThanOneImageViewHolder -> presenter.onBindPlaceDetailImageAtPosition(
                position,
                holder
            )
        }
    }

    fun updatePlaceImageList(array: Array<PhotoDetail>?) {
        presenter.updatePlaceImageList(array)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        // At least one row is always shown. A size of 0 gives 1 row, 1 gives 1, and 4 gives 4.
        val size = presenter.placeImageListSize
        return when {
            size < 1 -> 1
            else -> size
        }
    }
}
