package vn.tormerel.app.fragments

import vn.tormerel.app.R
import vn.tormerel.app.activity.VR360Activity
import vn.tormerel.app.models.Map4DBasePlace
import vn.tormerel.app.models.MetaDataType
import vn.tormerel.app.utils.AlertUtils
import vn.tormerel.app.utils.MetaDataUtils

/**
 * Only PlaceDetail can yield VR360 entries; building and location details always show the no-VR360
 * alert.
 */
private suspend fun DiscoveryFragment.openVR360ForPlace(place: Map4DBasePlace) {
    when (place) {
        is Map4DBasePlace.PlaceDetail -> {
            val vr = MetaDataUtils.getMetaDataFollowType(
                place.metadata,
                MetaDataType.VR360
            ).toTypedArray()
            // With no entries the alert appears only while attached to an activity.
            if (vr.isEmpty()) {
                activity?.let {
                    AlertUtils.showOkDialogAlert(
                        it,
                        R.string.alert_notice,
                        R.string.noVR360
                    )
                }
            } else if (vr.size == 1) {
                // A single entry opens directly; null content does nothing.
                vr[0].content?.let {
                    openVR360View(it)
                }
            } else {
                // Several entries go to VR360Activity as an array under the "placeVR360Key" extra.
                context?.let {
                    val intent = VR360Activity.newIntent(it)
                    intent.putExtra("placeVR360Key", vr)
                    startActivity(intent)
                }
            }
        }
        is Map4DBasePlace.BuildingDetail -> {
            activity?.let {
                AlertUtils.showOkDialogAlert(
                    it,
                    R.string.alert_notice,
                    R.string.noVR360
                )
            }
        }
        is Map4DBasePlace.LocationInfoDetail -> {
            activity?.let {
                AlertUtils.showOkDialogAlert(
                    it,
                    R.string.alert_notice,
                    R.string.noVR360
                )
            }
        }
    }
}
