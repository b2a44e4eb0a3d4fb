/*
 * Asks the view to show photos full-screen, starting at position.
 */
package vn.tormerel.app.fragments

import vn.tormerel.app.models.PhotoDetail

interface PhotoTabView {
    fun viewFullscreenPhoto(placeImages: Array<PhotoDetail>, position: Int)
}
