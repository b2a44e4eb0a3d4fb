/*
 * Feeds an image slider list: it reports how many photos there are and tells each bound row view
 * which image address to load.
 */
package vn.tormerel.app.presenters

import vn.tormerel.app.models.PhotoDetail

class ImageSliderListPresenter(private val images: Array<PhotoDetail>) {

    val photoImageListSize: Int
        get() = images.size

    fun onBindPhotoImageAtPosition(position: Int, holder: ImageSliderItemView) {
        loadPhoto(images[position], holder)
    }

    private fun loadPhoto(placeImage: PhotoDetail, holder: ImageSliderItemView) {
        // A stored url wins and gets the key query appended; otherwise the name is appended to the
        // file endpoint. With neither, no load call is made, so the row keeps whatever image it
        // showed before.
        var url: String? = null
        if (placeImage.url != null) {
            url = placeImage.url + "?key=YOUR_API_KEY"
        } else if (placeImage.name != null) {
            url = "https://api-app.mapservice.example/v2/api/file/image/" + placeImage.name
        }
        url?.let { holder.loadPhoto(it) }
    }

}
