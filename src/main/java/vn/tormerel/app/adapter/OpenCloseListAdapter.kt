/*
 * Shows a fixed list of open/close rows, each inflated from one layout and filled in by the
 * presenter at its position.
 */
package vn.tormerel.app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import vn.tormerel.app.R
import vn.tormerel.app.adapter.holders.OpenCloseItemViewHolder
import vn.tormerel.app.presenters.OpenCloseListPresenter

class OpenCloseListAdapter(
    private val presenter: OpenCloseListPresenter
) : RecyclerView.Adapter<OpenCloseItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OpenCloseItemViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_view_open_close, parent, false)
        return OpenCloseItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: OpenCloseItemViewHolder, position: Int) {
        presenter.onBindOpenCloseItemViewAtPosition(position, holder)
    }

    override fun getItemCount(): Int {
        // The count is fixed and not read from the presenter, so positions 0 to 6 are always bound
        // and the presenter must handle each of them.
        return 7
    }
}
