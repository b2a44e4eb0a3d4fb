/*
 * RecyclerView adapter whose data lives entirely in VR360Presenter. The item count and each row's
 * binding are asked of the presenter. The adapter itself only inflates vr360_item_view rows and
 * gives each holder the presenter.
 */
package vn.tormerel.app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import vn.tormerel.app.R
import vn.tormerel.app.adapter.holders.VR360ViewHolder
import vn.tormerel.app.models.MetaData
import vn.tormerel.app.presenters.VR360Presenter

class VR360Adapter constructor(private val presenter: VR360Presenter) : RecyclerView.Adapter<VR360ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VR360ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.vr360_item_view, parent, false)
        return VR360ViewHolder(presenter, view)
    }

    override fun getItemCount(): Int {
        return presenter.getPlaceVR360sSize()
    }

    override fun onBindViewHolder(holder: VR360ViewHolder, position: Int) {
        presenter.onBindPlaceVR360ViewAtPosition(position, holder)
    }

    /**
     * The presenter receives the new array before the full redraw, so the counts and bindings read
     * during it already reflect that array.
     */
    fun updatePlaceVR360s(placeVR360s: Array<MetaData>) {
        presenter.updatePlaceVR360s(placeVR360s)
        notifyDataSetChanged()
    }
}
