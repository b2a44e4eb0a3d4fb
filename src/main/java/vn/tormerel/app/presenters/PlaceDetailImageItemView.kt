/*
 * Image slot contract for the place detail pager; it receives an empty address when there is no
 * photo or no address.
 */
package vn.tormerel.app.presenters

interface PlaceDetailImageItemView {
    fun loadImage(url: String)
}
