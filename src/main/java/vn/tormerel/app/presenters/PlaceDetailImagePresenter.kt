/*
 * Keeps a replaceable copy of a place's photos for the detail image pager. It binds each slot with
 * a photo address and opens the image slider on the weakly held discovery view. The list starts
 * empty, so updatePlaceImageList must run before the size is meaningful.
 */
package vn.tormerel.app.presenters

import java.lang.ref.WeakReference

import vn.tormerel.app.models.PhotoDetail
import vn.tormerel.app.ui.DiscoveryView

class PlaceDetailImagePresenter(private var discoveryViewWeakReference: WeakReference<DiscoveryView>) {

    private var placeImages: MutableList<PhotoDetail> = mutableListOf()

    fun updatePlaceImageList(placeImages: Array<PhotoDetail>?) {
        // Clearing first means a null or empty array leaves the list empty instead of keeping the
        // previous place's photos.
        this.placeImages.clear()
        if (!placeImages.isNullOrEmpty()) {
            this.placeImages.addAll(placeImages)
        }
    }

    val placeImageListSize: Int
        get() = placeImages.size

    fun onBindPlaceDetailImageAtPosition(position: Int, holder: PlaceDetailImageItemView) {
        // With no photos the slot is told to load an empty address, and the position is not used.
        if (placeImages.isEmpty()) {
            holder.loadImage("")
        } else {
            loadPhoto(placeImages[position], holder)
        }
    }

    private fun loadPhoto(placeImage: PhotoDetail, holder: PlaceDetailImageItemView) {
        var url: String? = null
        if (placeImage.url != null) {
            url = placeImage.url + "?key=YOUR_API_KEY"
        } else if (placeImage.name != null) {
            url = "https://api-app.mapservice.example/v2/api/file/image/" + placeImage.name
        }
        // The holder is always called, with an empty address when both url and name are null.
        holder.loadImage(url ?: "")
    }

    fun openImageSliderScreen(position: Int) {
        val view = discoveryViewWeakReference.get()
        if (view != null) {
            // No slider opens for an empty list; the array passed on is a new copy of the current
            // photos.
            if (placeImages.isEmpty()) return
            view.openImageSliderScreen(placeImages.toTypedArray(), position)
        }
    }

}
