/*
 * Shows intro pages, one for each layout resource in viewsLayout, and uses the resource id itself
 * as the view type.
 */
package vn.tormerel.app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import vn.tormerel.app.adapter.holders.IntroSliderViewholder

class IntroSliderAdapter(
    private val viewsLayout: Array<Int>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // viewType is the layout id from getItemViewType, so each page inflates its own layout.
        // Binding does nothing, so a page shows only what its layout contains.
        val view = inflater.inflate(viewType, parent, false)
        return IntroSliderViewholder(view)
    }

    override fun getItemCount(): Int = viewsLayout.size

    override fun getItemViewType(position: Int): Int = viewsLayout[position]

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

    }
}
