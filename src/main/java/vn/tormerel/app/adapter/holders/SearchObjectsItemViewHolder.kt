/*
 * Shows one searchable object's name in a RecyclerView row and reports taps to the presenter by
 * position. create inflates the row layout and builds the holder.
 */
package vn.tormerel.app.adapter.holders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import vn.tormerel.app.R
import vn.tormerel.app.presenters.SearchObjectsItemView
import vn.tormerel.app.presenters.SearchObjectsPresenter

class SearchObjectsItemViewHolder(
    view: View,
    presenter: SearchObjectsPresenter
) : RecyclerView.ViewHolder(view), SearchObjectsItemView {

    private val objectName: TextView = itemView.findViewById(R.id.objectName)

    init {
        itemView.setOnClickListener {
            // The position is read at tap time, so it reflects the row's current place in the
            // adapter rather than where it was when bound.
            presenter.onObjectItemClickAtPosition(bindingAdapterPosition)
        }
    }

    override fun updateObjectName(name: String) {
        objectName.text = name
    }

    companion object {
        fun create(parent: ViewGroup, presenter: SearchObjectsPresenter): SearchObjectsItemViewHolder {
            // attachToRoot is false because RecyclerView attaches the view itself. parent is still
            // passed so the layout params resolve against it.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_view_search_objects, parent, false)
            return SearchObjectsItemViewHolder(view, presenter)
        }
    }

}
