/*
 * Binds one location group row of the saved list and sends the user's taps to SavedPresenter. The
 * update methods write the group name, a pluralised place count and an icon into views that are
 * looked up once, when the holder is built. The holder listens for clicks on both the row and its
 * more button, so onClick tells them apart by view id. The button opens a popup of edit, delete
 * and show/hide actions, and any other tap opens the group's detail. Each presenter call passes
 * adapterPosition as read at the moment of the tap.
 */
package vn.tormerel.app.adapter.holders

import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView

import vn.tormerel.app.R
import vn.tormerel.app.presenters.SavedPresenter
import vn.tormerel.app.ui.SavedItemView

/**
 * Displays a location group in the saved list
 */
class LocationGroupViewHolder(
    view: View,
    private val presenter: SavedPresenter
) : RecyclerView.ViewHolder(view), SavedItemView, View.OnClickListener {
    private var iconType: ImageView?
    private var groupNameTextView: TextView?
    private var numberOfPlacesTextView: TextView?
    private var moreItemButton: ImageView? = null
    private var isItemDefault: Boolean = false

    /**
     * Each view is nullable. If the layout lacks one of these ids, that view stays null and its
     * update call does nothing.
     */
    init {
        iconType = itemView.findViewById(R.id.iconType)
        groupNameTextView = itemView.findViewById(R.id.groupName)
        numberOfPlacesTextView = itemView.findViewById(R.id.numberOfPlaces)
        moreItemButton = itemView.findViewById(R.id.moreButton)

        itemView.setOnClickListener(this)
        moreItemButton?.setOnClickListener(this)
    }

    override fun updateGroupName(name: String) {
        groupNameTextView?.text = name
    }

    override fun updateNumberOfPlaces(numberOfPlace: Int) {
        val context = itemView.context
        // getQuantityString uses numberOfPlace both to pick the plural form and as the format
        // argument. In English, 1 takes the 'one' entry and 3 takes the 'other' entry, each with
        // the number filled in.
        val textPlace =
            context.resources.getQuantityString(
                R.plurals.numberOfPlaces,
                numberOfPlace,
                numberOfPlace
            )
        numberOfPlacesTextView?.text = textPlace
    }

    override fun updateIcon(id: Int) {
        iconType?.setImageResource(id)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.moreButton -> {
                val context = itemView.context
                // The popup is anchored to the more button, so it opens beside it.
                val view = itemView.findViewById<View>(R.id.moreButton)
                val menu = PopupMenu(context, view)
                if (isItemDefault) {
                    menu.menuInflater.inflate(R.menu.crud_popup_menu_default, menu.menu)
                } else {
                    menu.menuInflater.inflate(R.menu.crud_popup_menu, menu.menu)
                }

                var showHideItem: MenuItem? = null
                // When the presenter reports the list as shown, the show/hide item is retitled
                // with the hide text. Otherwise it keeps the title from the menu resource.
                if (presenter.isShow(adapterPosition)) {
                    showHideItem = menu.menu.findItem(R.id.showHideList)
                    showHideItem?.title = itemView.context.getString(R.string.hideList)
                }

                menu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem): Boolean {
                        // Returning true marks every item click as handled, including ids not
                        // matched here.
                        when (item.itemId) {
                            R.id.edit -> {
                                presenter.openEditScreen(adapterPosition)
                            }
                            R.id.delete -> {
                                presenter.deleteLocationGroup(adapterPosition)
                            }
                            R.id.showHideList -> {
                                presenter.showHideListOnMap(adapterPosition)
                            }
                        }
                        return true
                    }

                })
                menu.show()
            }
            else -> presenter.openDetailLocationGroup(adapterPosition)
        }
    }

}
