/*
 * Row contract for the image picker: each row shows the photo at a URI.
 */
package vn.tormerel.app.presenters

interface ImagePickerItemView {
    fun loadPhoto(uri: String)
}
