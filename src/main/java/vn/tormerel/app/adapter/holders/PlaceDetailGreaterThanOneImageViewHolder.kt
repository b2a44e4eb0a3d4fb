/*
 * Shows one place detail image, loaded with Glide behind a progress bar, and opens the image
 * slider on tap. create inflates the item layout and builds the holder. The init block then looks
 * up both views and sets the click listener. loadImage is the PlaceDetailImageItemView call that
 * fills the view. It uses the background placeholder both for an empty url and for a failed load.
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
import vn.tormerel.app.presenters.PlaceDetailImageItemView
import vn.tormerel.app.presenters.PlaceDetailImagePresenter
import vn.tormerel.app.utils.hide
import vn.tormerel.app.utils.show

/**
 * Displays a photo in the place detail
 */
class PlaceDetailGreaterThanOneImageViewHolder(view: View, presenter: PlaceDetailImagePresenter) :
    RecyclerView.ViewHolder(view), PlaceDetailImageItemView {
    /**
     * Both views are declared without a value and assigned once in init, at construction.
     */
    private val placeImage: ImageView
    private val progressBar: ProgressBar

    companion object {
        /**
         * JvmStatic lets Java callers use create as a static method of the class.
         */
        @JvmStatic
        fun create(
            parent: ViewGroup,
            presenter: PlaceDetailImagePresenter
        ): PlaceDetailGreaterThanOneImageViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.place_detail_greater_than_one_image_item_view, parent, false)
            return PlaceDetailGreaterThanOneImageViewHolder(view, presenter)
        }
    }

    init {
        placeImage = itemView.findViewById(R.id.placeDetailGreaterThanOneImage)
        progressBar = itemView.findViewById(R.id.progress_bar)


        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The position is read when the tap happens, so it follows the item even after
                // earlier rows move.
                presenter.openImageSliderScreen(bindingAdapterPosition)
            }
        })
    }

    override fun loadImage(url: String) {
        // For an empty url no Glide request is made: the previous request and image are cleared
        // and the placeholder is shown.
        if (url.isEmpty()) {
            hide(progressBar)
            Glide.with(itemView.context).clear(placeImage)
            placeImage.setImageResource(R.drawable.ic_placeholder_bg)
            return
        }

        // The bar is shown before the request starts and either listener callback hides it.
        // Returning false leaves Glide to set the image or the error drawable.
        show(progressBar)
        Glide.with(itemView.context).load(url)
            .addListener(object : RequestListener<Drawable?> {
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
            .error(R.drawable.ic_placeholder_bg).into(placeImage)
    }
}
