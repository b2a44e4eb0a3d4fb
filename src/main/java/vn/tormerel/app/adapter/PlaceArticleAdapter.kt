/*
 * Renders article rows whose count and content both live in the presenter. The adapter only
 * inflates the row layout and asks the presenter to fill the holder for each position.
 */
package vn.tormerel.app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import vn.tormerel.app.R
import vn.tormerel.app.adapter.holders.PlaceArticleViewHolder
import vn.tormerel.app.presenters.PlaceArticleListPresenter

class PlaceArticleAdapter(private val presenter: PlaceArticleListPresenter) :
    RecyclerView.Adapter<PlaceArticleViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaceArticleViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.place_article_item_view, parent, false)
        // Each holder keeps the presenter, so its own actions can reach it.
        return PlaceArticleViewHolder(itemView, presenter)
    }

    override fun getItemCount(): Int {
        return presenter.placeArticleListSize
    }

    override fun onBindViewHolder(holder: PlaceArticleViewHolder, position: Int) {
        presenter.onBindPlaceArticleAtPosition(position, holder)
    }
}
