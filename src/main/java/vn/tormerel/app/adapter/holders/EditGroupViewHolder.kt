/*
 * Holds one editable row in a group of places for EditGroupPlacesPresenter, showing a fixed name
 * and an editable description. Delete clicks and every description change are reported to the
 * presenter by adapter position. A focus flag separates typing by the user from text set through
 * updateDescription, so only typing while the field has focus marks the edit screen as changed.
 */
package vn.tormerel.app.adapter.holders

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import vn.tormerel.app.R
import vn.tormerel.app.presenters.EditGroupPlacesPresenter
import vn.tormerel.app.presenters.EditPlaceItemView

class EditGroupViewHolder constructor(
    view: View,
    presenter: EditGroupPlacesPresenter
) : RecyclerView.ViewHolder(view), EditPlaceItemView {

    companion object {
        @JvmStatic
        fun create(
            parent: ViewGroup,
            presenter: EditGroupPlacesPresenter
        ): EditGroupViewHolder {
            val view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.edit_group_place_item_view, parent, false)
            return EditGroupViewHolder(view, presenter)
        }
    }

    /**
     * Stays true only while the description field has focus, so text set programmatically on an
     * unfocused field does not flag the screen as changed.
     */
    private var isFocus = false
    private val placeNameTextView: TextView = itemView.findViewById(R.id.editGroupPlaceItemName)
    private val placeDescriptionEditText: EditText = itemView.findViewById(R.id.editGroupPlaceItemDescription)
    private val deletePlaceButton: ConstraintLayout = itemView.findViewById(R.id.editGroupDeletePlaceButton)

    init {
        deletePlaceButton.setOnClickListener {
            presenter.onDeletePlaceButtonClickAtPosition(bindingAdapterPosition)
        }

        placeDescriptionEditText.setOnFocusChangeListener { _, hasFocus ->
            isFocus = hasFocus
        }

        placeDescriptionEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Fires for every change, including the setText in updateDescription, so the
                // presenter gets the bound description back while binding. The text is trimmed,
                // and a null value is sent as an empty string.
                presenter.onPlaceDescriptionChange(
                    position = bindingAdapterPosition,
                    description = s?.toString()?.trim() ?: ""
                )

                // Reports the edit only while the user is in the field, so binding a row does not
                // mark the screen as modified.
                if (isFocus) {
                    presenter.setEditScreenChange(true)
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })
    }

    override fun updateName(name: String) {
        this.placeNameTextView.text = name
    }

    /**
     * Replacing the text triggers the watcher above, which reports the new description for this
     * position.
     */
    override fun updateDescription(description: String) {
        this.placeDescriptionEditText.setText(
            Editable.Factory.getInstance().newEditable(description)
        )
    }
}
