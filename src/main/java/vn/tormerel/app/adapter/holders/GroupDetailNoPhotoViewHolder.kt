/*
 * Displays one place row without a photo in a group detail list and forwards its taps to a
 * GroupDetailPresenter. The presenter fills the row through the GroupDetailItemView setters, which
 * set the name, types, distance and note text and switch their views between VISIBLE and GONE.
 * Taps on the row, the more button, the note button or the note hint go back to the presenter
 * along with the holder's bindingAdapterPosition. The note hint's visibility also works as state:
 * the popup menu reads it to choose between adding and editing a note, so showPlaceNoteHint must
 * be called before the menu is opened.
 */
package vn.tormerel.app.adapter.holders

import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import vn.tormerel.app.R
import vn.tormerel.app.presenters.GroupDetailPresenter
import vn.tormerel.app.ui.GroupDetailItemView

class GroupDetailNoPhotoViewHolder(
    private val groupDetailPresenter: GroupDetailPresenter,
    view: View,
) :
    RecyclerView.ViewHolder(view),
    View.OnClickListener,
    GroupDetailItemView {

    /**
     * Serves as the popup menu's anchor and as one of the four click targets registered in init.
     */
    private var moreButton: ConstraintLayout = itemView.findViewById(R.id.groupDetailNoPhotoMoreButton)

    // Hint for user to add note
    private val placeNoteHint: TextView = itemView.findViewById(R.id.groupDetailNoPhotoPlaceNoteHint)

    // Place note layout container
    private val placeNoteLayout: ConstraintLayout =
        itemView.findViewById(R.id.groupDetailNoPhotoPlaceNoteLayout)

    // Place's note
    private val placeNote: TextView = itemView.findViewById(R.id.groupDetailNoPhotoPlaceNote)

    // Place note button
    private val placeNoteButton: TextView = itemView.findViewById(R.id.groupDetailNoPhotoPlaceNoteButton)

    /**
     * These three views are nullable, so each setter uses a safe call and does nothing if the view
     * is null.
     */
    private var placeName: TextView? =
        itemView.findViewById(R.id.groupDetailNoPhotoPlaceName)
    private var placeTypes: TextView? =
        itemView.findViewById(R.id.groupDetailNoPhotoPlaceTypes)
    private var distance: TextView? =
        itemView.findViewById(R.id.groupDetailNoPhotoDistance)

    /**
     * One listener instance serves the whole row and three child views; a child that has a click
     * listener takes its own taps, so they do not reach itemView.
     */
    init {
        itemView.setOnClickListener(this)
        moreButton.setOnClickListener(this)
        placeNoteButton?.setOnClickListener(this)
        placeNoteHint?.setOnClickListener(this)
    }

    /**
     * Picks the action by the id of the clicked view; a tap on itemView has none of the three ids,
     * so it falls through to the else branch.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.groupDetailNoPhotoMoreButton -> {
                openPopupMenu()
            }
            R.id.groupDetailNoPhotoPlaceNoteButton -> {
                // Passes the note text currently shown, so the edit action starts from what the
                // user sees.
                groupDetailPresenter.onPlaceEditNoteClickAtPosition(
                    bindingAdapterPosition,
                    placeNote.text.toString()
                )
            }
            R.id.groupDetailNoPhotoPlaceNoteHint -> {
                groupDetailPresenter.onPlaceAddNoteClickAtPosition(bindingAdapterPosition)
            }
            else -> {
                groupDetailPresenter.onMyLocationItemClick(bindingAdapterPosition)
            }
        }
    }

    override fun updatePlaceName(locationName: String) {
        placeName?.text = locationName
    }

    override fun updatePlaceTypes(placeType: String) {
        placeTypes?.text = placeType
    }

    /**
     * GONE removes the view from layout, so neighbouring views take up its space instead of
     * leaving a gap.
     */
    override fun showPlaceTypesView(isShow: Boolean) {
        if (isShow) {
            placeTypes?.visibility = View.VISIBLE
        } else {
            placeTypes?.visibility = View.GONE
        }
    }

    override fun updateDistance(distance: String) {
        this.distance?.text = distance
    }

    override fun showDistanceView(isShow: Boolean) {
        if (isShow) {
            distance?.visibility = View.VISIBLE
        } else {
            distance?.visibility = View.GONE
        }
    }

    /**
     * Besides showing or hiding the hint, this sets the state that isNoted() reads later.
     */
    override fun showPlaceNoteHint(show: Boolean) {
        if (show) {
            placeNoteHint?.visibility = View.VISIBLE
        } else {
            placeNoteHint?.visibility = View.GONE
        }
    }

    override fun showPlaceNoteLayout(show: Boolean) {
        if (show) {
            placeNoteLayout?.visibility = View.VISIBLE
        } else {
            placeNoteLayout?.visibility = View.GONE
        }
    }

    override fun updatePlaceNote(note: String) {
        placeNote?.text = note
    }

    /**
     * Returns true only when the hint is GONE; after showPlaceNoteHint(false) the row counts as
     * noted, and before any call it follows the layout's default visibility.
     */
    private fun isNoted(): Boolean {
        return placeNoteHint?.visibility == View.GONE
    }

    /**
     * The menu is built again on every tap, so the addNote title matches the note state at that
     * moment.
     */
    private fun openPopupMenu() {
        // Initialize with context, anchor view & inflate menu
        val popupMenu = PopupMenu(itemView.context, moreButton)
        popupMenu.menuInflater.inflate(R.menu.crud_popup_place_menu, popupMenu.menu)

        // Update menu item title if location is noted
        if (isNoted()) {
            val addNoteMenuItem = popupMenu.menu.findItem(R.id.addNote)
            addNoteMenuItem.title = itemView.context.getString(R.string.addPlaceNoteEditNoteTitle)
        }

        // Set listener for clicking
        popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {

            // Returns true for every item, including ids that match neither branch, so each click
            // counts as handled.
            override fun onMenuItemClick(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.addNote -> {
                        // Check if location is noted or not
                        if (isNoted()) {
                            groupDetailPresenter.onPlaceEditNoteClickAtPosition(
                                bindingAdapterPosition,
                                placeNote.text.toString()
                            )
                        } else {
                            groupDetailPresenter.onPlaceAddNoteClickAtPosition(bindingAdapterPosition)
                        }
                    }
                    R.id.delete -> {
                        groupDetailPresenter.onDeleteLocationAtPosition(bindingAdapterPosition)
                    }
                }

                return true
            }
        })

        // Show popup menu
        popupMenu.show()
    }

    companion object {
        fun create(parent: ViewGroup, presenter: GroupDetailPresenter): GroupDetailNoPhotoViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.group_detail_no_photo_item_view, parent, false)
            return GroupDetailNoPhotoViewHolder(presenter, view)
        }
    }
}
