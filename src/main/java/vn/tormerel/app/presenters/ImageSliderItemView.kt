/*
 * Row contract for an image slider: each row shows the photo at a URL.
 */
package vn.tormerel.app.presenters

interface ImageSliderItemView {
    fun loadPhoto(url: String)
}
