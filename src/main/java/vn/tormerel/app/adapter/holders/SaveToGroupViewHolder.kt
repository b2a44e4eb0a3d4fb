/*
 * Binds one row of a save-to-group list: a checkbox, group name, place count, type icon and an
 * optional note field. The presenter drives the row through the LocationGroupItemView update
 * methods. The holder reports checkbox changes and note taps back with its bindingAdapterPosition.
 * A tap anywhere on the row toggles the checkbox, and that fires onCheckedChanged, so row taps and
 * direct checkbox taps reach the presenter the same way.
 */
package vn.tormerel.app.adapter.holders

import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import vn.tormerel.app.R
import vn.tormerel.app.presenters.SaveToGroupPresenter
import vn.tormerel.app.ui.LocationGroupItemView

class SaveToGroupViewHolder(
    private val saveToGroupPresenter: SaveToGroupPresenter,
    view: View
) : RecyclerView.ViewHolder(view), LocationGroupItemView, CompoundButton.OnCheckedChangeListener {

    private var groupNameTextView: TextView? = null
    private var numberOfPlacesTextView: TextView? = null
    private var checkbox: CheckBox? = null
    private var iconType: ImageView? = null
    private var addNoteTextView: TextView? = null

    init {
        addNoteTextView = itemView.findViewById(R.id.addPlaceNote)
        iconType = itemView.findViewById(R.id.iconType)
        groupNameTextView = itemView.findViewById(R.id.groupName)
        numberOfPlacesTextView = itemView.findViewById(R.id.numberOfPlaces)
        checkbox = itemView.findViewById(R.id.savedToGroupCheckbox)
        // The holder is its own listener. A programmatic change in updateCheckBox that flips the
        // state also fires onCheckedChanged.
        checkbox?.setOnCheckedChangeListener(this)
        addNoteTextView?.setOnClickListener {
            // Passes the note text shown right now, which is empty when updatePlaceNote showed
            // only the hint.
            saveToGroupPresenter.onAddPlaceNoteClickedAtPosition(bindingAdapterPosition, addNoteTextView?.text.toString())
        }

        itemView.setOnClickListener {
            checkbox?.apply {
                // Flipping isChecked goes through the listener set above, so the presenter sees
                // the toggle.
                isChecked = isChecked.not()
            }
        }
    }

    override fun updateGroupName(name: String) {
        groupNameTextView?.text = name
    }

    override fun updateCheckBox(isChecked: Boolean) {
        checkbox?.isChecked = isChecked
    }

    override fun updateNumberOfPlaces(numberOfPlace: Int) {
        // The count both picks the plural form and fills it in as the format argument. In English,
        // 1 uses the "one" form and 3 uses "other".
        val text = itemView.context.resources.getQuantityString(R.plurals.numberOfPlaces, numberOfPlace, numberOfPlace)
        numberOfPlacesTextView?.text = text
    }

    override fun updateIcon(id: Int){
        iconType?.setImageResource(id)
    }

    override fun showAddPlaceNote(show: Boolean) {
        if (show) {
            addNoteTextView?.visibility = View.VISIBLE
        } else {
            addNoteTextView?.visibility = View.GONE
        }
    }

    override fun updatePlaceNote(placeNote: String) {
        // An empty note clears the text so that the hint shows in its place.
        if (placeNote.isEmpty()) {
            addNoteTextView?.hint = itemView.context.getString(R.string.saveToGroupAddNoteHint)
            addNoteTextView?.text = ""
        } else {
            addNoteTextView?.text = placeNote
        }

    }

    override fun getNote(): String {
        // Trims surrounding whitespace. If the view is missing, the result is an empty string.
        return addNoteTextView?.text?.trim()?.toString() ?: ""
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Also passes this holder as the LocationGroupItemView for the changed row.
        saveToGroupPresenter.onCheckboxChange(bindingAdapterPosition, isChecked, this)
    }

}
