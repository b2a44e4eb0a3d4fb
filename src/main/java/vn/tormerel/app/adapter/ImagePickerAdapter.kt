/*
 * Shows image strings with ListAdapter diffing. Each string is both its identity and its content,
 * so old and new lists are compared by plain string equality.
 */
package vn.tormerel.app.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import vn.tormerel.app.adapter.holders.ImagePickerViewHolder
import vn.tormerel.app.presenters.ImagePickerPresenter

class ImagePickerAdapter(
    private val presenter: ImagePickerPresenter
) : ListAdapter<String, ImagePickerViewHolder>(uriDifferCallback) {

    companion object {
        private val uriDifferCallback = object : DiffUtil.ItemCallback<String>() {
            override fun areItemsTheSame(oldItem: String, newItem: String) =
                newItem == oldItem

            override fun areContentsTheSame(oldItem: String, newItem: String) =
                oldItem == newItem
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImagePickerViewHolder {
        return ImagePickerViewHolder.create(parent, presenter)
    }

    override fun onBindViewHolder(holder: ImagePickerViewHolder, position: Int) {
        // The item is read from the submitted list through getItem and passed to the presenter
        // together with the holder.
        presenter.onBindImagePickerAtPosition(getItem(position), holder)
    }
}
