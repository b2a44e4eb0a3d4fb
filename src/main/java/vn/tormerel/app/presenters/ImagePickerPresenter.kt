/*
 * Keeps the picked image URIs for a screen that suggests a new place, binds picker rows and
 * handles removing an image. The LinkedHashSet drops duplicate URIs and keeps insertion order, so
 * elementAt maps a row position to its URI. Removal edits the set first, then tells the screen
 * which row to drop.
 */
package vn.tormerel.app.presenters

import java.lang.ref.WeakReference

import vn.tormerel.app.adapter.holders.ImagePickerViewHolder
import vn.tormerel.app.ui.SuggestAddNewPlaceView

class ImagePickerPresenter(private val suggestAddNewPlaceActivityViewWeakReference: WeakReference<SuggestAddNewPlaceView>) {
    private val imageList: MutableSet<String> = LinkedHashSet()

    fun getImageList(): MutableSet<String> = imageList

    fun onBindImagePickerAtPosition(uri: String, holder: ImagePickerViewHolder) {
        holder.loadPhoto(uri)
    }

    /**
     * Nothing is removed while the screen is gone; a position outside the set throws from
     * elementAt.
     */
    fun onClearImageClickAtPosition(bindingAdapterPosition: Int) {
        val view = suggestAddNewPlaceActivityViewWeakReference.get()
        if (view != null) {
            val uri = imageList.elementAt(bindingAdapterPosition)
            imageList.remove(uri)
            view.onClearImageAtPosition(bindingAdapterPosition)
        }
    }

    fun updateImageList(images: List<String>) {
        imageList.addAll(images)
    }
}
