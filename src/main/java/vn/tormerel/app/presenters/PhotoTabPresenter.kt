/*
 * Drives a photo tab grid. Each cell is bound with a photo address, built the same way as in the
 * slider list, and a random height. A tapped position is forwarded to the tab view for full-screen
 * viewing. The view is held weakly, so a tap after it is gone does nothing.
 */
package vn.tormerel.app.presenters

import java.lang.ref.WeakReference
import java.util.Random

import vn.tormerel.app.fragments.PhotoTabView
import vn.tormerel.app.models.PhotoDetail

class PhotoTabPresenter(private val images: Array<PhotoDetail>, private val photoTabView: WeakReference<PhotoTabView>) {

    private var random: Random = Random()

    /**
     * Returns a value from min to max inclusive, because the nextInt bound is max - min + 1. The
     * arguments come in the order max, then min.
     */
    private fun getRandomIntInRange(max: Int, min: Int): Int {
        return random.nextInt(max - min + 1) + min
    }

    val photoImageListSize: Int
        get() = images.size

    fun onBindPhotoImageAtPosition(position: Int, holder: PhotoTabItemView) {
        loadPhoto(images[position], holder)
        // Each bind picks a new height from 200 to 250, so a recycled cell can change height when
        // it is rebound.
        val height = getRandomIntInRange(250, 200)
        holder.updateHeight(height)
    }

    private fun loadPhoto(placeImage: PhotoDetail, holder: PhotoTabItemView) {
        var url: String? = null
        if (placeImage.url != null) {
            url = placeImage.url + "?key=YOUR_API_KEY"
        } else if (placeImage.name != null) {
            url = "https://api-app.mapservice.example/v2/api/file/image/" + placeImage.name
        }
        url?.let { holder.loadPhoto(it) }
    }

    fun openImageSliderScreen(position: Int) {
        val view = photoTabView.get()
        if (view != null) {
            view.viewFullscreenPhoto(images, position)
        }
    }

}
