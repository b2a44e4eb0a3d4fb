/*
 * Row view contract through which the search presenter sets one object's name.
 */
package vn.tormerel.app.presenters

interface SearchObjectsItemView {
    fun updateObjectName(name: String)
}
