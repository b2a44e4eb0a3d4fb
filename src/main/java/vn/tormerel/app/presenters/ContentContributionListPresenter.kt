/*
 * Fills a contribution row from one place edit model and opens the detail screen when a row is
 * tapped. Binding calls each field setter in turn. Text fields whose model value is null are
 * skipped, so the row keeps whatever it showed before, which matters when rows are reused. The
 * image setter always runs, even with null. The screen is held weakly, so taps after it is gone do
 * nothing.
 */
package vn.tormerel.app.presenters

import java.lang.ref.WeakReference
import java.text.SimpleDateFormat

import vn.tormerel.app.activity.ContentContributionView
import vn.tormerel.app.models.Map4DBasePlace

class ContentContributionListPresenter(
  private val contentContributionViewWeakReference: WeakReference<ContentContributionView>
) {

  fun onBindPlaceEditViewHolder(holder: ContentContributionItemView, placeEditModel: Map4DBasePlace.PlaceEditModel) {
    updatePlaceEditName(holder, placeEditModel)
    updatePlaceEditRequestType(holder, placeEditModel)
    updatePlaceEditStatus(holder, placeEditModel)
    updatePlaceEditCreatedDate(holder, placeEditModel)
    updatePlaceEditImage(holder, placeEditModel)
    // Hands the model to the row, so a tap can carry it on to onPlaceEditItemClick.
    holder.setOnItemViewClick(placeEditModel)
  }

  private fun updatePlaceEditName(
    contentContributionItemView: ContentContributionItemView,
    placeEditModel: Map4DBasePlace.PlaceEditModel
  ) {
    placeEditModel.name?.let {
      contentContributionItemView.updatePlaceEditName(it)
    }
  }

  private fun updatePlaceEditRequestType(
    contentContributionItemView: ContentContributionItemView,
    placeEditModel: Map4DBasePlace.PlaceEditModel
  ) {
    // Request types are joined with hyphens, so types A and B show as "A-B". An empty list gives
    // an empty string.
    placeEditModel.requestTypes?.let { requestTypes ->
      contentContributionItemView.updatePlaceEditRequestType(requestTypes.joinToString("-"))
    }
  }

  private fun updatePlaceEditStatus(
    contentContributionItemView: ContentContributionItemView,
    placeEditModel: Map4DBasePlace.PlaceEditModel
  ) {
    placeEditModel.status?.let {
      contentContributionItemView.updatePlaceEditStatus(it)
    }
  }

  private fun updatePlaceEditCreatedDate(
    contentContributionItemView: ContentContributionItemView,
    placeEditModel: Map4DBasePlace.PlaceEditModel
  ) {
    placeEditModel.createdDate?.let {
      try {
        // Produces a two-digit day and month and a four-digit year, separated by slashes. A new
        // formatter is built on each call. If formatting throws, the date is not set and the row
        // keeps its old text.
        contentContributionItemView.updatePlaceEditCreatedDate(SimpleDateFormat("dd/MM/yyyy").format(it).toString())
      } catch (e: Exception) {
        // no-op
      }
    }
  }

  private fun updatePlaceEditImage(
    contentContributionItemView: ContentContributionItemView,
    placeEditModel: Map4DBasePlace.PlaceEditModel
  ) {
    // Only the first photo is used. The value is null when photos is null or empty, and it is
    // still passed on.
    val image = placeEditModel.photos?.firstOrNull()
    contentContributionItemView.updatePlaceEditImage(image)
  }

  fun onPlaceEditItemClick(placeEditModel: Map4DBasePlace.PlaceEditModel) {
    val contentContributionView = contentContributionViewWeakReference.get() ?: return
    // If the screen is still alive, the tapped model goes to it unchanged.
    contentContributionView.viewContentContributionDetail(placeEditModel)
  }
}
