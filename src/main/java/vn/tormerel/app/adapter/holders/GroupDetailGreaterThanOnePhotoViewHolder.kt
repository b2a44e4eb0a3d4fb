/*
 * Binds one place row that shows a horizontal strip of photos, and passes its clicks and menu
 * choices to GroupDetailPresenter. Rows come only from create, which inflates the layout. init
 * then wires the nested photo list with its own adapter and a shared view pool. The
 * GroupDetailItemView overrides put text and visibility into the views. updatePlace keeps the
 * place for row clicks and hands it and its photos to the nested adapter. Whether a note exists is
 * read back from the hint's visibility, and that decides whether the menu and clicks lead to
 * adding a note or editing one.
 */
package vn.tormerel.app.adapter.holders

import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import vn.tormerel.app.R
import vn.tormerel.app.adapter.PhotoOfPlaceAdapter
import vn.tormerel.app.models.PhotoDetail
import vn.tormerel.app.models.Place
import vn.tormerel.app.presenters.GroupDetailPresenter
import vn.tormerel.app.ui.GroupDetailItemView

/**
 * The constructor is private, so the only way to get a holder is create, which hands in a freshly
 * inflated row view.
 */
class GroupDetailGreaterThanOnePhotoViewHolder private constructor(
    itemView: View,
    val presenter: GroupDetailPresenter,
    viewPool: RecyclerView.RecycledViewPool
) : GroupDetailItemView, RecyclerView.ViewHolder(itemView) {

    private val placeNameTextView =
        itemView.findViewById<TextView>(R.id.groupDetailGreaterThanOnePhotoPlaceName)

    private val placeTypeTextView =
        itemView.findViewById<TextView>(R.id.groupDetailGreaterThanOnePhotoPlaceTypes)

    private val distanceTextView =
        itemView.findViewById<TextView>(R.id.groupDetailGreaterThanOnePhotoDistance)

    private val moreButton = itemView.findViewById<ConstraintLayout>(
        R.id.groupDetailGreaterThanOnePhotoMoreButton
    )

    /**
     * This stays null until updatePlace runs, and while it is null a click on the row does
     * nothing.
     */
    private var place: Place? = null

    private val photoList = itemView.findViewById<RecyclerView>(
        R.id.groupDetailGreaterThanOnePhotoImageList
    )

    private val placeNoteHint =
        itemView.findViewById<TextView>(R.id.groupDetailGreaterThanOnePhotoPlaceNoteHint)

    private val placeNoteLayout =
        itemView.findViewById<ConstraintLayout>(R.id.groupDetailGreaterThanOnePhotoPlaceNoteLayout)

    private val placeNote =
        itemView.findViewById<TextView>(R.id.groupDetailGreaterThanOnePhotoPlaceNote)

    private val placeNoteButton =
        itemView.findViewById<TextView>(R.id.groupDetailGreaterThanOnePhotoPlaceNoteButton)

    init {
        photoList?.run {
            layoutManager = LinearLayoutManager(this.context, RecyclerView.HORIZONTAL,false)
            // The adapter starts with no photos and is kept for the holder's whole life;
            // updatePlace and updatePhotoList then refill it in place.
            adapter = PhotoOfPlaceAdapter(arrayListOf(), presenter)
            // Sharing one pool lets the photo views of every row be reused across rows instead of
            // each nested list inflating its own.
            setRecycledViewPool(viewPool)
        }

        moreButton.setOnClickListener {
            openPopupMenu()
        }

        placeNoteHint?.setOnClickListener {
            // The position is read when the click happens, not when the holder is bound, so it
            // follows the row after the list shifts.
            presenter.onPlaceAddNoteClickAtPosition(bindingAdapterPosition)
        }

        placeNoteButton?.setOnClickListener {
            // The note currently shown is sent along so that editing starts from that text.
            presenter.onPlaceEditNoteClickAtPosition(bindingAdapterPosition, placeNote.text.toString())
        }

        itemView.setOnClickListener {
            place?.run {
                presenter.onPlaceOfTypeClickedAtPosition(bindingAdapterPosition, this)
            }
        }
    }

    private fun isNoted() : Boolean {
        // A hidden hint is taken to mean a note exists. A missing hint view or an INVISIBLE one
        // counts as not noted.
        return placeNoteHint?.visibility == GONE
    }

    private fun openPopupMenu() {
        val context = itemView.context
        val popupMenu = PopupMenu(context, moreButton)
        popupMenu.menuInflater.inflate(R.menu.crud_popup_place_menu, popupMenu.menu)

        // Only the title changes, so the same addNote id is handled below for both adding and
        // editing.
        if (isNoted()) {
            popupMenu.menu.findItem(R.id.addNote).title = itemView.context.getString(R.string.addPlaceNoteEditNoteTitle)
        }

        popupMenu.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.addNote -> {
                    // This checks the note state again when an item is picked, not when the menu
                    // was built.
                    if (isNoted()) {
                        presenter.onPlaceEditNoteClickAtPosition(
                            bindingAdapterPosition,
                            placeNote?.text.toString()
                        )
                    } else {
                        presenter.onPlaceAddNoteClickAtPosition(bindingAdapterPosition)
                    }
                    // Returning true marks the item as handled. The else branch returns true as
                    // well, so every item is consumed.
                    true
                }
                R.id.delete -> {
                    presenter.onDeleteLocationAtPosition(bindingAdapterPosition)
                    true
                }
                else -> true
            }
        }

        popupMenu.show()
    }

    override fun updatePlaceName(name: String) {
        placeNameTextView.text = name
    }

    override fun updatePlaceTypes(placeType: String) {
        placeTypeTextView?.text = placeType
    }

    override fun updatePlace(place: Place) {
        this.place = place
        // The place is forwarded only when the nested adapter is the PhotoOfPlaceAdapter set in
        // init.
        photoList?.adapter?.let {
            if (it is PhotoOfPlaceAdapter) {
                it.updatePlace(place)
            }
        }
        // When photos is null, the nested list is emptied rather than keeping what it showed before.
        updatePhotoList(place.photos ?: emptyArray())
    }

    override fun setParentPosition() {
        // This tells the nested adapter which outer row holds it, using the position at the time
        // of the call.
        photoList?.adapter?.let {
            if (it is PhotoOfPlaceAdapter) {
                it.setParentPosition(bindingAdapterPosition)
            }
        }
    }

    override fun showPlaceNoteHint(show: Boolean) {
        if (show) {
            placeNoteHint?.visibility = VISIBLE
        } else {
            placeNoteHint?.visibility = GONE
        }
    }

    override fun showPlaceNoteLayout(show: Boolean) {
        if (show) {
            placeNoteLayout?.visibility = VISIBLE
        } else {
            placeNoteLayout?.visibility = GONE
        }
    }

    override fun updatePlaceNote(note: String) {
        placeNote?.text = note
    }

    private fun updatePhotoList(photos: Array<PhotoDetail>) {
        val adapter = photoList?.adapter
        when {
            // Forwards the photo array to the nested adapter created in init, which replaces what
            // the strip showed.
            adapter == null || adapter is PhotoOfPlaceAdapter -> (adapter as PhotoOfPlaceAdapter).updatePhotos(photos)
        }

    }

    override fun updateDistance(distance: String) {
        distanceTextView.text = distance
    }

    override fun showDistanceView(isShow: Boolean) {
        if (isShow) {
            distanceTextView?.visibility = VISIBLE
        } else {
            // GONE rather than INVISIBLE, so the hidden distance takes no space in the layout.
            distanceTextView?.visibility = GONE
        }
    }

    companion object {
        fun create(
            parent: ViewGroup,
            presenter: GroupDetailPresenter,
            viewPool: RecyclerView.RecycledViewPool
        ): GroupDetailGreaterThanOnePhotoViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            // Passing parent gives the row the right layout params, and attachToRoot is false
            // because RecyclerView adds the view itself.
            val view = layoutInflater.inflate(
                R.layout.group_detail_greater_than_one_photo_item_view,
                parent,
                false
            )
            return GroupDetailGreaterThanOnePhotoViewHolder(view, presenter, viewPool)
        }
    }
}
