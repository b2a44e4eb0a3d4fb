/*
 * Lists place types, with the PlaceTypesPresenter owning both the item count and the binding of
 * each row; the adapter only inflates views and forwards positions.
 */
package vn.tormerel.app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import vn.tormerel.app.R
import vn.tormerel.app.adapter.holders.PlaceTypeViewHolder
import vn.tormerel.app.presenters.PlaceTypesPresenter

class PlaceTypeAdapter(private val presenter: PlaceTypesPresenter) :
    RecyclerView.Adapter<PlaceTypeViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaceTypeViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.place_type_item_view, parent, false)
        return PlaceTypeViewHolder(presenter, view)
    }

    override fun getItemCount(): Int {
        // The count comes from the presenter on every call, so changes to its list show only after
        // the adapter is notified.
        return presenter.getPlaceTypesSize()
    }

    override fun onBindViewHolder(holder: PlaceTypeViewHolder, position: Int) {
        presenter.onBindPlaceTypeAtPosition(position, holder)
    }

}
