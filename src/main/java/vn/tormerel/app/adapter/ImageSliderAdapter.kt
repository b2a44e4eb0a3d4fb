/*
 * Shows a photo slider whose count and per-position binding come entirely from the presenter.
 * Holders are created without the presenter, so they get their content only through
 * onBindPhotoImageAtPosition.
 */
package vn.tormerel.app.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import vn.tormerel.app.adapter.holders.ImageSliderViewHolder
import vn.tormerel.app.presenters.ImageSliderListPresenter

class ImageSliderAdapter(
    private val presenter: ImageSliderListPresenter,
) : RecyclerView.Adapter<ImageSliderViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageSliderViewHolder {
        return ImageSliderViewHolder.create(parent)
    }

    override fun getItemCount(): Int {
        return presenter.photoImageListSize
    }

    override fun onBindViewHolder(holder: ImageSliderViewHolder, position: Int) {
        presenter.onBindPhotoImageAtPosition(position, holder)
    }
}
