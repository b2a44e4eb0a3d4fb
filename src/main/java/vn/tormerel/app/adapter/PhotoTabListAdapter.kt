/*
 * Holds no data of its own. The row count and all binding come from the presenter, which writes
 * each row into the holder it is given.
 */
package vn.tormerel.app.adapter

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import vn.tormerel.app.adapter.holders.PhotoTabViewHolder
import vn.tormerel.app.presenters.PhotoTabPresenter

class PhotoTabListAdapter(private val photoTabPresenter: PhotoTabPresenter) :
    RecyclerView.Adapter<PhotoTabViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoTabViewHolder {
        return PhotoTabViewHolder.create(
            parent,
            photoTabPresenter
        )
    }

    override fun getItemCount(): Int {
        // Read from the presenter on every call. A change to the presenter's list shows up only
        // once this adapter is notified.
        return photoTabPresenter.photoImageListSize
    }

    override fun onBindViewHolder(holder: PhotoTabViewHolder, position: Int) {
        photoTabPresenter.onBindPhotoImageAtPosition(position, holder)
    }
}
