/*
 * Shows one page of an image slider: a photo with a spinner that stays visible until Glide either
 * delivers the image or fails. There is no presenter and no click handling. The page changes only
 * through loadPhoto, and create() inflates the page layout.
 */
package vn.tormerel.app.adapter.holders

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import vn.tormerel.app.R
import vn.tormerel.app.presenters.ImageSliderItemView
import vn.tormerel.app.utils.hide
import vn.tormerel.app.utils.show

class ImageSliderViewHolder(
    view: View
) : RecyclerView.ViewHolder(view), ImageSliderItemView {
    private val photoView: ImageView = itemView.findViewById(R.id.photoView)
    private val progressBar = itemView.findViewById<ProgressBar>(R.id.progress_bar)

    override fun loadPhoto(url: String) {
        // An empty url hides the spinner, clears the previous request and image, and loads
        // nothing.
        if (url.isEmpty()) {
            hide(progressBar)
            Glide.with(itemView.context).clear(photoView)
            return
        }

        // The spinner is shown before the request starts. Each listener callback hides it again,
        // and they return false so Glide still sets the result into photoView.
        show(progressBar)
        Glide.with(itemView.context)
            .load(url)
            .dontAnimate()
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
            .into(photoView)
    }

    companion object {
        fun create(parent: ViewGroup): ImageSliderViewHolder {
            return ImageSliderViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.image_slider_item_view, parent, false)
            )
        }
    }
}
