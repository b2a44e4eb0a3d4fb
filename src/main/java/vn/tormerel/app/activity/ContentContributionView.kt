/*
 * Callback contract for handing a chosen place edit to its screen.
 */
package vn.tormerel.app.activity

import vn.tormerel.app.models.Map4DBasePlace

interface ContentContributionView {
    fun viewContentContributionDetail(placeEditModel: Map4DBasePlace.PlaceEditModel)
}
