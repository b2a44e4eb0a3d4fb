/*
 * Shows one place as a list row with a single photo and sends taps on the row and on its save
 * button to the shared presenter. The presenter drives it through the item-view callbacks. Text
 * setters fill the name, type and distance, updateIcon switches the save-button styling, and
 * updatePlace stores the place and starts loading its first photo. Glide loads the photo, and its
 * listener hides the progress spinner on both success and failure. When there is no usable photo,
 * the spinner is hidden and the view is cleared. Taps do nothing until updatePlace has stored a
 * place.
 */
package vn.tormerel.app.adapter.holders

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import vn.tormerel.app.R
import vn.tormerel.app.models.Place
import vn.tormerel.app.presenters.PlaceOfTypeItemView
import vn.tormerel.app.presenters.PlaceOfTypePresenter
import vn.tormerel.app.utils.hide
import vn.tormerel.app.utils.show

class PlaceOfTypeOnePhotoViewHolder(
    view: View,
    val presenter: PlaceOfTypePresenter,
) : RecyclerView.ViewHolder(view), PlaceOfTypeItemView {

    private val placeNameTextView: TextView = itemView.findViewById(R.id.onePhotoPlaceName)
    private val placeTypeTextView: TextView = itemView.findViewById(R.id.onePhotoPlaceTypes)
    private val distanceTextView = itemView.findViewById<TextView>(R.id.onePhotoDistance)
    private val savePlaceButton: ConstraintLayout = itemView.findViewById(R.id.onePhotoSaveButton)
    private val saveIcon: ImageView? = itemView.findViewById(R.id.onePhotoSaveIcon)
    private val photoImageView: ImageView = itemView.findViewById(R.id.onePhotoImageIcon)
    /**
     * Shown when a photo request starts, and hidden either by the Glide listener or by the paths
     * in loadImage that make no request.
     */
    private val progressBar: ProgressBar = itemView.findViewById(R.id.progress_bar)
    /**
     * Set only by updatePlace. The click handlers read it, so they report the place now bound to
     * this recycled row.
     */
    private var place: Place? = null

    init {
        savePlaceButton.setOnClickListener {
            // The position is read at click time, not at bind time, because the holder is
            // recycled. It can be RecyclerView.NO_POSITION (-1) if the item has been removed, and
            // it is passed on unchecked.
            val currentPosition = bindingAdapterPosition
            place?.let {
                presenter.onSaveButtonClickedAtPosition(currentPosition, it)
            }
        }

        // A tap on the save button is consumed by that button's own listener, so only taps
        // elsewhere on the row reach this handler.
        itemView.setOnClickListener {
            val currentPosition = bindingAdapterPosition
            place?.let {
                presenter.onPlaceOfTypeClickedAtPosition(currentPosition, it)
            }
        }
    }

    override fun updatePlaceName(name: String) {
        placeNameTextView.text = name
    }

    override fun updatePlace(place: Place) {
        this.place = place
        // Every rebind starts a new load, and a new Glide request into the same ImageView replaces
        // the old one.
        loadImage()
    }

    override fun updatePlaceType(type: String) {
        placeTypeTextView.text = type
    }

    override fun hideDistanceText() {
        distanceTextView?.visibility = View.GONE
    }

    /**
     * Both branches set the background and the icon, so a recycled row never keeps the other
     * state.
     */
    override fun updateIcon(isSaved: Boolean) {
        if (isSaved) {
            savePlaceButton.background = itemView.context.getDrawable(R.drawable.circle_blue_background)
            saveIcon?.setImageResource(R.drawable.ic_save_white_16dp)
        } else {
            savePlaceButton.background =
                itemView.context.getDrawable(R.drawable.white_circle_background_with_stroke)
            saveIcon?.setImageResource(R.drawable.ic_save_yellow_16dp)
        }
    }

    override fun updateDistance(distance: String) {
        // Visibility is set back to VISIBLE because hideDistanceText may have hidden the view for
        // an earlier place in this recycled row.
        distanceTextView.text = distance
        distanceTextView.visibility = View.VISIBLE
    }

    private fun loadImage() {
        val photos = place?.photos
        // With a null or empty photo list the spinner is hidden, the previous request and image
        // are cleared, and no request is made.
        if (photos.isNullOrEmpty()) {
            progressBar.hide()
            Glide.with(itemView.context).clear(photoImageView)
            return
        }

        progressBar.show()
        // Only the first photo is shown, and any others are ignored.
        val photo = photos[0]
        // url takes priority over name. A photo with both uses url, a photo with only name gets
        // the file-image path, and a photo with neither gives null and falls to the placeholder
        // branch.
        val urlString = when {
            photo.url != null -> photo.url + "?key=YOUR_MAP_API_KEY"
            photo.name != null -> "https://api-app.example/v2/api/file/image/${photo.name}"
            else -> null
        }
        urlString?.let { url ->
            Glide.with(itemView.context)
                .load(url)
                .addListener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable?>?,
                        isFirstResource: Boolean,
                    ): Boolean {
                        progressBar.hide()
                        // Returning false lets Glide go on and set the error drawable on the
                        // ImageView. The same holds in onResourceReady for the loaded image.
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any?,
                        target: Target<Drawable?>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean,
                    ): Boolean {
                        progressBar.hide()
                        return false
                    }
                })
                .error(R.drawable.ic_placeholder_bg)
                .into(photoImageView)
        } ?: run {
            progressBar.hide()
            // The previous request and image are cleared, and the placeholder is set as the
            // background, not as the image content.
            Glide.with(itemView.context).clear(photoImageView)
            photoImageView.setBackgroundResource(R.drawable.ic_placeholder_bg)
        }
    }

    companion object {
        /**
         * The view is inflated with the parent for its layout params but is not attached, because
         * RecyclerView attaches holder views itself.
         */
        fun create(parent: ViewGroup, presenter: PlaceOfTypePresenter): PlaceOfTypeOnePhotoViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.place_of_type_one_photo_item_view, parent, false)
            return PlaceOfTypeOnePhotoViewHolder(view, presenter)
        }
    }
}
