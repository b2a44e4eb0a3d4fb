package vn.tormerel.app.fragments

import vn.tormerel.app.models.Map4DBasePlace
import vn.tormerel.app.models.MetaDataType
import vn.tormerel.app.utils.MetaDataUtils

internal class UpdatePlaceInfoDetailBlock(
    private val fragment: DiscoveryFragment,
    private val placeDetail: Map4DBasePlace.PlaceDetail
) {

    @Throws(Exception::class)
    suspend fun run() {
        val metas = MetaDataUtils.getMetaDataFollowType(placeDetail.metadata, MetaDataType.VR360)
        // Null or empty VR360 metadata hides the button; any entry shows it.
        fragment.showVR360Button(metas != null && metas.isNotEmpty())
    }
}
