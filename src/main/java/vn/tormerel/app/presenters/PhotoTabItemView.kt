/*
 * Cell view contract for the photo tab grid: load an image address and set the cell height.
 */
package vn.tormerel.app.presenters

interface PhotoTabItemView {
    fun loadPhoto(url: String)
    fun updateHeight(height: Int)
}
