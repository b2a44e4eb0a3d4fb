/*
 * Row of a VR360 list that shows a place name and reports taps to the presenter by the row's
 * adapter position.
 */
package vn.tormerel.app.adapter.holders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import vn.tormerel.app.R
import vn.tormerel.app.presenters.VR360Presenter
import vn.tormerel.app.ui.VR360ItemView

class VR360ViewHolder(
    private val presenter: VR360Presenter,
    view: View
) : RecyclerView.ViewHolder(view), VR360ItemView {

    /**
     * The view is nullable, so with a layout lacking a placeName view, updatePlaceName does
     * nothing.
     */
    private val placeNameTextView: TextView? = itemView.findViewById(R.id.placeName)

    init {
        itemView.setOnClickListener {
            presenter.onItemClickAtPosition(adapterPosition)
        }
    }

    override fun updatePlaceName(placeName: String){
        placeNameTextView?.text = placeName
    }
}
