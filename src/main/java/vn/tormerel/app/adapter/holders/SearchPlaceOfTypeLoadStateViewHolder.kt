/*
 * Footer row for a paged list that shows the Paging load state: a spinner while loading, otherwise
 * an error message and a retry button. create inflates the layout and wires the retry callback,
 * which the button invokes on each tap. bind has to be called for every new LoadState so the
 * visibility stays current.
 */
package vn.tormerel.app.adapter.holders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.paging.LoadState
import androidx.recyclerview.widget.RecyclerView

import vn.tormerel.app.R

class SearchPlaceOfTypeLoadStateViewHolder(
    view: View,
    retry: () -> Unit
) : RecyclerView.ViewHolder(view) {

    private val retryButton: Button = itemView.findViewById(R.id.retry_button)
    private val errorMsg: TextView = itemView.findViewById(R.id.error_msg)
    private val progressBar: ProgressBar = itemView.findViewById(R.id.progress_bar)

    init {
        retryButton.setOnClickListener { retry() }
    }

    fun bind(loadState: LoadState) {
        if (loadState is LoadState.Error) {
            // localizedMessage may be null, which leaves the TextView empty.
            errorMsg.text = loadState.error.localizedMessage
        }
        // Loading shows only the spinner. Every other state, Error or NotLoading, hides it and
        // shows the retry button and message.
        progressBar.isVisible = loadState is LoadState.Loading
        retryButton.isVisible = loadState !is LoadState.Loading
        errorMsg.isVisible = loadState !is LoadState.Loading
    }

    companion object {
        fun create(parent: ViewGroup, retry: () -> Unit): SearchPlaceOfTypeLoadStateViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.search_place_of_type_load_state_footer_view_item, parent, false)
            return SearchPlaceOfTypeLoadStateViewHolder(view, retry)
        }

    }
}
