/*
 * Shows one PhotoTab photo through the PhotoTabItemView calls loadPhoto and updateHeight, and
 * opens the image slider at the tapped item. create inflates the row layout and builds the holder.
 * loadPhoto shows the progress bar, starts a Glide load and hides the bar whether the load
 * succeeds or fails. On failure the default placeholder appears.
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
import vn.tormerel.app.presenters.PhotoTabItemView
import vn.tormerel.app.presenters.PhotoTabPresenter
import vn.tormerel.app.utils.hide
import vn.tormerel.app.utils.show

/**
 * Display a photo in PhotoTab
 */
class PhotoTabViewHolder(view: View, presenter: PhotoTabPresenter) : RecyclerView.ViewHolder(view),
    PhotoTabItemView {
    private val photoView: ImageView = itemView.findViewById(R.id.photoTabItemImage)
    private val progressBar : ProgressBar = itemView.findViewById(R.id.progress_bar)

    init {
        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // bindingAdapterPosition is read at click time, so the slider opens at the item's
                // position in this holder's adapter as it is at that moment.
                presenter.openImageSliderScreen(bindingAdapterPosition)
            }
        })
    }

    companion object {
        fun create(parent: ViewGroup, presenter: PhotoTabPresenter): PhotoTabViewHolder {
            // attachToRoot is false because the RecyclerView attaches the item view itself. parent
            // is still passed so the layout's params are resolved against it.
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.photo_tab_item_view, parent, false)
            return PhotoTabViewHolder(view, presenter)
        }
    }

    override fun loadPhoto(url: String) {
        // An empty url clears the previous request and shows the placeholder without a load.
        if (url.isEmpty()) {
            hide(progressBar)
            Glide.with(itemView.context).clear(photoView)
            photoView.setImageResource(R.drawable.ic_placeholder_default)
            return
        }

        show(progressBar)
        Glide.with(itemView.context).load(url)
            .dontAnimate().addListener(object : RequestListener<Drawable?> {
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
            .error(R.drawable.ic_placeholder_default).into(photoView)
    }

    override fun updateHeight(height: Int) {
        // The height, in pixels, is written into the image's existing layout params rather than
        // replacing them.
        photoView.layoutParams.height = height
    }
}
