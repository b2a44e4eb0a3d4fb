/*
 * Holds one category row: it shows a place type name set by updatePlaceTypeName and reports row
 * clicks to CategoryListPresenter by adapter position.
 */
package vn.tormerel.app.adapter.holders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import vn.tormerel.app.R
import vn.tormerel.app.presenters.CategoryListPresenter

class CategoryViewHolder constructor(
    private val presenter: CategoryListPresenter,
    view: View
) : RecyclerView.ViewHolder(view) {

    private val placeTypeNameTextView: TextView = itemView.findViewById(R.id.placeTypeName)

    init {
        itemView.setOnClickListener {
            // The position is read when the click fires, so a reused holder reports the item it is
            // bound to at that moment.
            presenter.onPlaceTypeAtPositionClick(bindingAdapterPosition)
        }
    }

    fun updatePlaceTypeName(name: String) {
        placeTypeNameTextView.text = name
    }
}
