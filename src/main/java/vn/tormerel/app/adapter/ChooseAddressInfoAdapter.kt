/*
 * Lists AddressInfo entries as tappable text rows. Items arrive through ListAdapter diffing, each
 * row shows the description and name, and a tap hands the bound AddressInfo to the onClick given
 * at construction.
 */
package vn.tormerel.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import vn.tormerel.app.R
import vn.tormerel.app.models.AddressInfo

class ChooseAddressInfoAdapter(private val onClick: (AddressInfo) -> Unit) : ListAdapter<AddressInfo, ChooseAddressInfoAdapter.AddressViewHolder>(addressInfoDiff) {
    companion object {
        private val addressInfoDiff = object : DiffUtil.ItemCallback<AddressInfo> () {
            override fun areItemsTheSame(oldItem: AddressInfo, newItem: AddressInfo): Boolean {
                // Requires a non-null id, so two entries that both lack an id never count as the
                // same item and are diffed as a removal plus an insertion.
                return oldItem.id == newItem.id && oldItem.id != null
            }

            override fun areContentsTheSame(oldItem: AddressInfo, newItem: AddressInfo): Boolean {
                return oldItem == newItem
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddressViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_choose_address_component,parent, false)
        return AddressViewHolder(view)
    }

    override fun onBindViewHolder(holder: AddressViewHolder, position: Int) {
       val item = getItem(position)
        holder.onBind(item, onClick)
    }

    inner class AddressViewHolder(view: View):RecyclerView.ViewHolder(view){
        private val nameView: TextView = view.findViewById(R.id.addressInfoName)

        fun onBind(addressInfo: AddressInfo,onClick: (AddressInfo) -> Unit){
            // A null description becomes an empty string, so the text starts with the separating
            // space: description null and name "Home" gives " Home".
            nameView.text = "${addressInfo.description ?: ""} ${addressInfo.name}"

            // The listener is set again on every bind, so a recycled row reports its current item.
            itemView.setOnClickListener {
                onClick(addressInfo)
            }
        }
    }
}
