package vn.tormerel.app.fragments

import android.widget.HorizontalScrollView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.paging.CombinedLoadStates
import androidx.paging.LoadState
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior

import vn.tormerel.app.R
import vn.tormerel.app.utils.AlertUtils
import vn.tormerel.app.utils.hide

/**
 * Reacts to place-of-type paging load states by updating markers, bottom sheet and loading view.
 */
internal class DiscoveryFragmentInitPlacePagingSearch2(private val fragment: DiscoveryFragment) :
    (CombinedLoadStates) -> Unit {
    override fun invoke(loadState: CombinedLoadStates) {
        // A new refresh clears old markers and lists so the new results are not mixed with the
        // previous search.
        if (loadState.source.refresh is LoadState.Loading) {
            fragment.clearPoiOfTypeOnMap()
            fragment.placeOfTypeList.clear()
            fragment.clearUserPOI()
            fragment.placeOfTypeCoordinateList.clear()
        } else if (loadState.source.refresh is LoadState.Error) {
            fragment.showBottomNavigationView(true)
            val placeDetailLoading =
                fragment.requireView().findViewById<ConstraintLayout>(R.id.placeDetailLoading)
            placeDetailLoading?.hide()
            fragment.activity?.let {
                AlertUtils.showOkDialogAlert(
                    it,
                    R.string.alert_notice,
                    R.string.errorWhenGetPlaceOfType
                )
            }
        } else if (loadState.source.append is LoadState.NotLoading) {
            val pagingPlaces = fragment.placeViewModel?.places ?: emptyList()
            // "No result" is shown only when nothing is paged, no POIs exist and no more pages can
            // load.
            if (pagingPlaces.isEmpty() && (fragment.poiOfTypeList.isNullOrEmpty()) && loadState.append.endOfPaginationReached) {
                fragment.showBottomNavigationView(true)
                val placeDetailLoading =
                    fragment.requireView().findViewById<ConstraintLayout>(R.id.placeDetailLoading)
                placeDetailLoading?.hide()
                fragment.activity?.let {
                    AlertUtils.showOkDialogAlert(
                        it,
                        R.string.alert_notice,
                        R.string.noResult
                    )
                }
                return
            }
            if (pagingPlaces.isNotEmpty()) {
                if (fragment.placeTypesBottomSheetBehavior != null) {
                    // The sheet is set up only while hidden, so later pages don't reset a sheet
                    // the user has moved.
                    if (fragment.placeTypesBottomSheetBehavior!!.state == BottomSheetBehavior.STATE_HIDDEN) {
                        fragment.showBottomNavigationView(false)
                        fragment.hidePlaceDetailBottomSheet()
                        fragment.hideDroppedPinBottomSheet()
                        val collapseLayout =
                            fragment.requireView().findViewById<HorizontalScrollView>(R.id.collapseLayout)
                        collapseLayout?.hide()
                        val placeImageList = fragment.requireView().findViewById<RecyclerView>(R.id.placeDetailImageList)
                        placeImageList?.hide()
                        fragment.placeTypesBottomSheetBehavior?.peekHeight =
                            (fragment.placeOfTypeBottomSheetHeight * fragment.resources.displayMetrics.density).toInt()
                        fragment.setPlaceTypesBottomSheetState(BottomSheetBehavior.STATE_COLLAPSED)
                        fragment.displayProgressLoadingHandler.postDelayed({
                            val placeDetailLoading =
                                fragment.requireView()
                                    .findViewById<ConstraintLayout>(R.id.placeDetailLoading)
                            placeDetailLoading?.hide()
                        }, 600)
                    }
                }

                // Uses the whole current list, not just the new page.
                fragment.addPoiOfTypeToMap(
                    pagingPlaces,
                    fragment.placeViewModel!!.currentType
                )
                fragment.updatePlaceOfTypeCoordinateList(pagingPlaces)
                fragment.fitBoundsForPlaces(
                    fragment.placeOfTypeCoordinateList,
                    fragment.placeOfTypeBottomSheetHeight
                )
            }
        }
    }
}
