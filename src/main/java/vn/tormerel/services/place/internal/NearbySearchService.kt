/*
 * Sends a nearby place search with the centre as "lat,lng" and the radius in metres. The answer is
 * parsed as a SearchResponse, and its places reach the callback.
 */
package vn.tormerel.services.place.internal

import vn.tormerel.services.MFPlace
import vn.tormerel.services.MFServiceCallback
import vn.tormerel.services.MFServiceTask
import vn.tormerel.services.internal.MFServicesImp
import vn.tormerel.services.internal.ServiceCall
import vn.tormerel.services.internal.toParameter
import vn.tormerel.services.place.MFNearBySearchOptions
import vn.tormerel.services.place.internal.model.SearchResponse

internal object NearbySearchService {
    fun enqueueCall(
        services: MFServicesImp,
        options: MFNearBySearchOptions,
        callback: MFServiceCallback<Array<MFPlace>>
    ): MFServiceTask {
        // The radius is a Double and goes through toString in ServiceCall.url, so a radius of
        // 500.0 is sent as "500.0".
        val url = ServiceCall.url(services, "place/nearby-search", mapOf(
            "location" to options.location.toParameter(),
            "radius" to options.radius
        ))
        return ServiceCall.enqueue(services, url, SearchResponse::class.java, callback) { it.places }
    }
}
