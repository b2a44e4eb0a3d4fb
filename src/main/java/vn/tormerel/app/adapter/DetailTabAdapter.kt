/*
 * Renders each string of the given list as HTML in its own WebView row. The holder configures its
 * WebView once when it is created and reloads content on every bind.
 */
package vn.tormerel.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import vn.tormerel.app.R

class DetailTabAdapter(private var items: ArrayList<String>) : RecyclerView.Adapter<DetailTabAdapter.DetailTabViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DetailTabViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.detail_tab_item_view, parent, false)
        return DetailTabViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: DetailTabViewHolder, position: Int) {
        // Skips binding when handed NO_POSITION (-1), which would otherwise index the list out of
        // range.
        if (position == RecyclerView.NO_POSITION) return
        val item = items[position]
        holder.onBind(item)
    }

    class DetailTabViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private var detailWebViewItem: WebView? = null

        private fun updatePlaceInfoDescription(des: String) {
            // Null base and history URLs load the markup as a standalone page, declared as UTF-8
            // HTML.
            detailWebViewItem?.loadDataWithBaseURL(null, des, "text/html", "utf-8", null)
        }

        init {
            detailWebViewItem = itemView.findViewById(R.id.detailTabWebView)
            // Settings are applied once per holder, so recycled rows keep the font size of 14 and
            // JavaScript disabled.
            detailWebViewItem?.settings?.apply {
                this.defaultFontSize = 14
                this.javaScriptEnabled = false
            }
        }

        fun onBind(detail: String) {
            updatePlaceInfoDescription(detail)
        }
    }
}
