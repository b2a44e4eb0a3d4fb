/*
 * Asks the detail endpoint for one place by its id and gives the callback the parsed
 * MFPlaceDetail.
 */
package vn.tormerel.services.place.internal

import android.net.Uri
import vn.tormerel.services.MFServiceCallback
import vn.tormerel.services.MFServiceTask
import vn.tormerel.services.internal.MFServicesImp
import vn.tormerel.services.internal.ServiceCall
import vn.tormerel.services.place.MFPlaceDetail
import vn.tormerel.services.place.internal.model.PlaceDetailResponse

internal object PlaceDetailService {
    fun enqueueCall(
        services: MFServicesImp,
        id: String,
        callback: MFServiceCallback<MFPlaceDetail?>
    ): MFServiceTask {
        // The id becomes a path segment, so Uri.encode escapes characters that would otherwise
        // change the path; for example "a/b" is sent as "a%2Fb".
        val url = ServiceCall.url(services, "place/detail/" + Uri.encode(id))
        return ServiceCall.enqueue(services, url, PlaceDetailResponse::class.java, callback) { it.place }
    }
}
