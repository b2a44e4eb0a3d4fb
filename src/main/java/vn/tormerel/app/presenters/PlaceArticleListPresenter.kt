/*
 * Lists a place's articles by name. On a row click it asks the weakly held article view to open
 * that article's content and title, using empty text for any missing value.
 */
package vn.tormerel.app.presenters

import java.lang.ref.WeakReference

import vn.tormerel.app.fragments.PlaceArticleView
import vn.tormerel.app.models.MetaData

class PlaceArticleListPresenter(private val articles: Array<MetaData>, private val placeArticleViewWeakReference: WeakReference<PlaceArticleView>) {

    val placeArticleListSize: Int
        get() = articles.size

    fun onBindPlaceArticleAtPosition(position: Int, holder: PlaceArticleItemView) {
        updateArticleName(articles[position], holder)
    }

    private fun updateArticleName(article: MetaData, holder: PlaceArticleItemView) {
        holder.updateArticleName(article.name ?: "")
    }

    fun onPlaceArticleItemClickedAtPosition(position: Int) {
        // -1 is the adapter's "no position"
        if (position == -1) {
            return
        }
        // If the view has already been collected, the click is dropped.
        val view = placeArticleViewWeakReference.get()
        if (view != null) {
            // Positions other than -1 are not range-checked here, so the caller must pass an index
            // within articles.
            val metadata = articles[position]
            view.openArticle(metadata.content ?: "", metadata.name ?: "")
        }
    }

}
