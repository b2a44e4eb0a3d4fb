/*
 * Holds one checkable row of place types for ChooseCategoryPresenter, which pushes the name and
 * checked state through the ChooseCategoryItemView methods. A tap anywhere on the row flips the
 * checkbox, and every checked-state change, whether from the row tap or from the checkbox itself,
 * is sent to the presenter through one listener.
 */
package vn.tormerel.app.adapter.holders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import vn.tormerel.app.R
import vn.tormerel.app.presenters.ChooseCategoryItemView
import vn.tormerel.app.presenters.ChooseCategoryPresenter

class ChooseCategoryViewHolder constructor(
    view: View,
    presenter: ChooseCategoryPresenter
) : RecyclerView.ViewHolder(view), ChooseCategoryItemView {

    companion object {
        fun create(parent: ViewGroup, presenter: ChooseCategoryPresenter): ChooseCategoryViewHolder {
            val view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.choose_category_item_view, parent, false)
            return ChooseCategoryViewHolder(view, presenter)
        }
    }

    private val placeTypeNameTextView: TextView = itemView.findViewById(R.id.chooseCategoryPlaceTypeName)
    private val placeTypeCheckBox: CheckBox = itemView.findViewById(R.id.placeTypeCheckBox)

    init {
        // CheckBox fires this only when the state actually changes, including changes made by
        // updateCheckBox, so a value set while binding also reaches the presenter.
        placeTypeCheckBox.setOnCheckedChangeListener { _, value ->
            presenter.onCheckedChangeAtPosition(bindingAdapterPosition, checked = value)
        }

        // Goes through updateCheckBox rather than the presenter, so the checkbox listener above is
        // the only path that reports the change.
        itemView.setOnClickListener {
            updateCheckBox(isChecked = !placeTypeCheckBox.isChecked)
        }
    }

    override fun updatePlaceTypeName(placeTypeName: String) {
        this.placeTypeNameTextView.text = placeTypeName
    }

    override fun updateCheckBox(isChecked: Boolean) {
        this.placeTypeCheckBox.isChecked = isChecked
    }
}
