/*
 * Shows one photo of a place, with a progress bar while it loads, and reports taps to
 * PlacePhotoPresenter. onBind records the position and place that a tap will report, and it picks
 * the image source. When a source exists, Glide loads it into the image view and both listener
 * callbacks hide the progress bar. With no source, the old request is cleared and the placeholder
 * is shown at once.
 */
package vn.tormerel.app.adapter.holders

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import vn.tormerel.app.R
import vn.tormerel.app.models.PhotoDetail
import vn.tormerel.app.models.Place
import vn.tormerel.app.presenters.PlacePhotoPresenter
import vn.tormerel.app.utils.hide
import vn.tormerel.app.utils.show

/**
 * Displays a photo of a place
 */
class PhotoOfPlaceViewHolder(view: View, private val presenter: PlacePhotoPresenter) :
    RecyclerView.ViewHolder(view) {

    private val photoImageView: ImageView = itemView.findViewById(R.id.photoOfPlaceImage)
    private val progressBar : ProgressBar = itemView.findViewById(R.id.progress_bar)
    /**
     * NO_POSITION means not yet bound. Clicks are ignored until onBind stores a real position.
     */
    private var parentPosition = RecyclerView.NO_POSITION

    private var place: Place? = null

    init {
        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // A tap is also dropped while place is null. The reported position is the one
                // given to onBind, not the adapter's current one.
                if (parentPosition != RecyclerView.NO_POSITION) {
                    place?.let { presenter.onPlaceOfTypeClickedAtPosition(parentPosition, it) }
                }
            }

        })
    }

    fun onBind(position: Int, place: Place?, photoDetail: PhotoDetail) {
        parentPosition = position
        this.place = place
        show(progressBar)
        // url wins over name, and name builds the image path only when url is null. If both are
        // null, imgUrl is null, the previous request is cleared and the placeholder is set directly.
        val imgUrl = photoDetail.url?.let { url -> "${url}?key=YOUR_API_KEY" }
            ?: photoDetail.name?.let { name -> "https://api.example/v2/api/file/image/${name}" }
        if (imgUrl != null) {
            Glide.with(itemView.context).load(imgUrl)
                .addListener(object : RequestListener<Drawable?> {
                    // Returning false from either callback lets Glide go on to set the error
                    // drawable or the loaded image on the target. The listener only hides the
                    // progress bar.
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable?>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        hide(progressBar)
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable?>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        hide(progressBar)
                        return false
                    }
                })
                .error(R.drawable.ic_placeholder_default).into(photoImageView)
        } else {
            hide(progressBar)
            Glide.with(itemView.context).clear(photoImageView)
            photoImageView.setImageResource(R.drawable.ic_placeholder_default)
        }
    }
}
