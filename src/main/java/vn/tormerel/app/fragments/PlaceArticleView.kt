/*
 * Asks the view to open an article from its content and title.
 */
package vn.tormerel.app.fragments

interface PlaceArticleView {
    fun openArticle(articleContent: String, title: String)
}
