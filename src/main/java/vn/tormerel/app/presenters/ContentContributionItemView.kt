/*
 * A row for one place edit. The presenter sets its name, request types, status, date and first
 * photo, and passes the model for clicks.
 */
package vn.tormerel.app.presenters

import vn.tormerel.app.models.Map4DBasePlace
import vn.tormerel.app.models.PhotoDetail

interface ContentContributionItemView {
  fun updatePlaceEditName(placeEditName: String)
  fun updatePlaceEditRequestType(requestType: String)
  fun updatePlaceEditStatus(status: String)
  fun updatePlaceEditCreatedDate(createdDate: String)
  fun updatePlaceEditImage(photos: PhotoDetail?)
  fun setOnItemViewClick(placeEditModel: Map4DBasePlace.PlaceEditModel)
}
