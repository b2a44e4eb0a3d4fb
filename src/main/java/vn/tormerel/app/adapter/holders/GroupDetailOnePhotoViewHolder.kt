/*
 * Binds one row of the group detail list: a single photo with a loading spinner, the place name,
 * types and distance, and an optional note. The presenter fills the row through the
 * GroupDetailItemView methods, and taps go back to it with the row's bindingAdapterPosition. The
 * note hint's visibility also serves as the row's note state. When the presenter hides the hint,
 * the row counts as noted, and the popup menu then offers to edit rather than add. Instances come
 * only from create(), which inflates the row layout.
 */
package vn.tormerel.app.adapter.holders

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import vn.tormerel.app.R
import vn.tormerel.app.models.PhotoDetail
import vn.tormerel.app.presenters.GroupDetailPresenter
import vn.tormerel.app.ui.GroupDetailItemView
import vn.tormerel.app.utils.hide
import vn.tormerel.app.utils.show

class GroupDetailOnePhotoViewHolder private constructor(
    view: View,
    val presenter: GroupDetailPresenter) : RecyclerView.ViewHolder(view),
    GroupDetailItemView {

    private var photoImageView: ImageView = itemView.findViewById(R.id.groupDetailOnePhotoImageIcon)
    private var placeTypes: TextView = itemView.findViewById(R.id.groupDetailOnePhotoPlaceTypes)
    private var placeName: TextView = itemView.findViewById(R.id.groupDetailOnePhotoPlaceName)
    private var distance: TextView = itemView.findViewById(R.id.groupDetailOnePhotoDistance)
    private var moreButton: ConstraintLayout =
        itemView.findViewById(R.id.groupDetailOnePhotoMoreButton)

    // Place note
    private val placeNoteHint = itemView.findViewById<TextView>(R.id.groupDetailOnePhotoPlaceNoteHint)
    private val placeNoteLayout: ConstraintLayout = itemView.findViewById(R.id.groupDetailOnePhotoPlaceNoteLayout)
    private val placeNote: TextView = itemView.findViewById(R.id.groupDetailOnePhotoPlaceNote)
    private val placeNoteButton: TextView = itemView.findViewById(R.id.groupDetailOnePhotoPlaceNoteButton)

    private val progressBar: ProgressBar = itemView.findViewById(R.id.progress_bar)

    /**
     * Listeners are attached once per holder. They read bindingAdapterPosition when the tap
     * happens, so a recycled holder reports the row it currently shows.
     */
    init {
        itemView.setOnClickListener {
            presenter.onMyLocationItemClick(bindingAdapterPosition)
        }

        moreButton.setOnClickListener {
            openPopupMenu()
        }

        // Tapping the hint starts adding a note. The hint is only reachable while the row has no
        // note.
        placeNoteHint?.setOnClickListener {
            presenter.onPlaceAddNoteClickAtPosition(bindingAdapterPosition)
        }

        // The edit call passes the note text currently on screen, so the presenter starts from the
        // existing note.
        placeNoteButton?.setOnClickListener {
            presenter.onPlaceEditNoteClickAtPosition(
                bindingAdapterPosition,
                placeNote.text.toString()
            )
        }
    }

    /**
     * Rows are recycled, so every branch either starts a new request or clears the old one.
     * Otherwise a previous row's image could stay visible or finish loading into this view.
     */
    override fun loadImage(photos: Array<PhotoDetail>?) {
        // A null or empty array clears the previous row's request and image, hides the spinner and
        // shows the placeholder.
        if (photos.isNullOrEmpty()) {
            hide(progressBar)
            Glide.with(itemView.context).clear(photoImageView)
            photoImageView.setImageResource(R.drawable.ic_placeholder_bg)
            return
        }
        show(progressBar)

        // Only the first photo is used. Its url takes precedence and gets a key query appended. If
        // url is null, the photo's name builds a file address instead. If both are null, photoUrl
        // is null and the fallback below runs.
        val photoUrl = photos[0].url?.let {
            "$it?key=YOUR_API_KEY"
        } ?: run {
            photos[0].name?.let {
                "https://api.example/v2/api/file/image/${it}"
            }
        }
        photoUrl?.let {
            // Both listener callbacks return false, so Glide still sets the loaded drawable or the
            // error drawable into the view. The callbacks only hide the spinner that was shown
            // above.
            Glide.with(itemView.context)
                .load(photoUrl)
                .addListener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        hide(progressBar)
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        hide(progressBar)
                        return false
                    }
                })
                .error(R.drawable.ic_placeholder_bg)
                .into(photoImageView)
        } ?: run {
            // Neither url nor name was present, so the row resets exactly as it does for an empty
            // photo array.
            hide(progressBar)
            Glide.with(itemView.context).clear(photoImageView)
            photoImageView.setImageResource(R.drawable.ic_placeholder_bg)
        }
    }

    override fun updatePlaceName(locationName: String) {
        placeName.text = locationName
    }

    override fun updatePlaceTypes(placeType: String) {
        placeTypes.text = placeType
    }

    override fun showPlaceNoteHint(show: Boolean) {
        if (show) placeNoteHint.visibility = View.VISIBLE
        else placeNoteHint.visibility = View.GONE
    }

    override fun showPlaceNoteLayout(show: Boolean) {
        if (show) placeNoteLayout.visibility = View.VISIBLE
        else placeNoteLayout.visibility = View.GONE
    }

    /**
     * Only the text changes here. Whether the note area is visible is set separately through
     * showPlaceNoteLayout and showPlaceNoteHint.
     */
    override fun updatePlaceNote(note: String) {
        placeNote.text = note
    }

    override fun updateDistance(distance: String) {
        this.distance.text = distance
    }

    override fun showDistanceView(isShow: Boolean) {
        if (isShow) distance.visibility = View.VISIBLE
        else distance.visibility = View.GONE
    }

    /**
     * Depends on the presenter calling showPlaceNoteHint(false) for rows that have a note. For
     * example, a hint set to GONE gives true, and the menu then offers editing.
     */
    private fun isNoted(): Boolean = placeNoteHint?.visibility == View.GONE

    private fun openPopupMenu() {
        val popupMenu = PopupMenu(itemView.context, moreButton)
        popupMenu.menuInflater.inflate(
            R.menu.crud_popup_place_menu,
            popupMenu.menu
        )

        // Only the title of the addNote item changes, and its id stays the same. That is why the
        // click handler checks isNoted() again to choose between edit and add.
        if (isNoted())
            popupMenu.menu.findItem(R.id.addNote)
                .title = itemView.context.getString(R.string.addPlaceNoteEditNoteTitle)

        popupMenu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.addNote -> {
                    if (isNoted()) {
                        presenter.onPlaceEditNoteClickAtPosition(
                            bindingAdapterPosition,
                            placeNote?.text.toString()
                        )
                    } else {
                        presenter.onPlaceAddNoteClickAtPosition(bindingAdapterPosition)
                    }
                }

                R.id.delete -> {
                    presenter.onDeleteLocationAtPosition(bindingAdapterPosition)
                }
            }
            // Returning true marks every menu click as handled, including ids not matched above.
            return@setOnMenuItemClickListener true
        }
        popupMenu.show()
    }

    companion object {
        /**
         * Inflates with attachToRoot false because RecyclerView attaches the row itself.
         */
        fun create(
            parent: ViewGroup,
            presenter: GroupDetailPresenter
        ): GroupDetailOnePhotoViewHolder {
            return GroupDetailOnePhotoViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.group_detail_one_photo_item_view, parent, false),
                presenter
            )
        }
    }

}
