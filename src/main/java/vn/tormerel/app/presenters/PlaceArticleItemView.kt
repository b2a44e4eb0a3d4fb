/*
 * Row view contract for the place article list; the presenter passes the article name, or empty
 * text when the name is missing.
 */
package vn.tormerel.app.presenters

interface PlaceArticleItemView {
    fun updateArticleName(articleName: String)
}
