/*
 * Holds the VR360 place metadata for a list and shows each entry's name in its row. When an entry
 * is tapped, it asks the view, held through a weak reference, to open that entry's content.
 */
package vn.tormerel.app.presenters

import java.lang.ref.WeakReference

import vn.tormerel.app.models.MetaData
import vn.tormerel.app.ui.VR360ItemView
import vn.tormerel.app.ui.VR360View

class VR360Presenter(private val vr360viewWeakReference: WeakReference<VR360View>) {
    private var placeVR360s: MutableList<MetaData> = mutableListOf()

    fun getPlaceVR360sSize(): Int {
        return placeVR360s.size
    }

    fun onBindPlaceVR360ViewAtPosition(position: Int, vr360ItemView: VR360ItemView) {
        if (this.placeVR360s.isEmpty()) return
        val placeVR360 = this.placeVR360s[position]
        this.updatePlaceName(placeVR360, vr360ItemView)
    }

    /**
     * Replaces the previous entries with a copy of the given array's elements.
     */
    fun updatePlaceVR360s(placeVR360s: Array<MetaData>) {
        this.placeVR360s.clear()
        this.placeVR360s.addAll(placeVR360s)
    }

    /**
     * A tap does nothing when the list is empty, the view is gone, or the entry has no content.
     */
    fun onItemClickAtPosition(position: Int) {
        if (this.placeVR360s.isEmpty()) return
        val vr360View = vr360viewWeakReference.get()
        vr360View?.let { view ->
            val placeVR360 = this.placeVR360s[position]
            placeVR360.content?.let { view.openVR360View(it) }
        }
    }

    private fun updatePlaceName(placeVR360: MetaData, vr360ItemView: VR360ItemView) {
        val placeName = placeVR360.name
        vr360ItemView.updatePlaceName(placeName ?: "")
    }
}
