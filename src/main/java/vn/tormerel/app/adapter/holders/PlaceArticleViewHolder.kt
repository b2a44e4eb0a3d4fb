/*
 * Shows one article's name in the place article list. A tap on the row goes to
 * PlaceArticleListPresenter with the holder's adapterPosition at click time.
 */
package vn.tormerel.app.adapter.holders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import vn.tormerel.app.R
import vn.tormerel.app.presenters.PlaceArticleItemView
import vn.tormerel.app.presenters.PlaceArticleListPresenter

/**
 * Display an article in PlaceArticleList
 */
class PlaceArticleViewHolder(view: View, private val presenter: PlaceArticleListPresenter
) : RecyclerView.ViewHolder(view), PlaceArticleItemView {
    private val articleNameTextView : TextView = itemView.findViewById(R.id.articleTabArticleName)

    init {
        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                presenter.onPlaceArticleItemClickedAtPosition(adapterPosition)
            }
        })
    }

    /**
     * Called through PlaceArticleItemView. The text view is found once, when the holder is built.
     */
    override fun updateArticleName(articleName: String) {
        articleNameTextView.text = articleName
    }

}
