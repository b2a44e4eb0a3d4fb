/*
 * Declares one callback through which a search screen hands back the chosen place.
 */
package vn.tormerel.app.ui

import vn.tormerel.app.models.Place

interface SearchView {
    fun returnResult(place: Place)
}
