/*
 * Shows one place photo in a RecyclerView row on the place detail screen. A presenter pushes a URL
 * in through loadImage, and a tap on the row asks the same presenter to open the image slider at
 * this row's adapter position. Glide loads the URL into the image view while the progress bar is
 * shown, and either listener callback hides the bar again. An empty URL or a failed load both end
 * on the default place drawable.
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

class PlaceDetailLessThanOneImageViewHolder(
    view: View,
    presenter: PlaceDetailImagePresenter
) : RecyclerView.ViewHolder(view), PlaceDetailImageItemView {
    private val placeImage = itemView.findViewById<ImageView>(R.id.placeDetailImage)
    private val progressBar = itemView.findViewById<ProgressBar>(R.id.progress_bar)

    init {
        itemView.setOnClickListener {
            // The position is read when the tap happens, not when the holder is built, so it
            // follows later inserts and moves; RecyclerView reports NO_POSITION (-1) if the row is
            // no longer bound.
            presenter.openImageSliderScreen(bindingAdapterPosition)
        }
    }

    override fun loadImage(url: String) {
        if (url.isEmpty()) {
            progressBar.hide()
            // Clearing first cancels any Glide request still running for this recycled view, so an
            // older URL cannot later replace the default image.
            Glide.with(itemView.context).clear(placeImage)
            placeImage.setImageResource(R.drawable.ic_place_detail_default)
            return
        }
        progressBar.show()
        Glide.with(itemView.context)
            .load(url)
            .addListener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    progressBar.hide()
                    // Returning false lets Glide go on and apply the error drawable set below.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any?,
                    target: Target<Drawable>,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    progressBar.hide()
                    // False leaves it to Glide to put the loaded drawable into the view.
                    return false
                }
            })
            .error(R.drawable.ic_place_detail_default)
            .into(placeImage)
    }

    companion object {
        @JvmStatic
        fun create(
            parent: ViewGroup,
            presenter: PlaceDetailImagePresenter
        ): PlaceDetailLessThanOneImageViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.place_detail_less_than_one_image_item_view,
                    parent,
                    false
                )
            return PlaceDetailLessThanOneImageViewHolder(view, presenter)
        }
    }
}
