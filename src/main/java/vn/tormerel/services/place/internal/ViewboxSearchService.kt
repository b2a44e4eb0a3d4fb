/*
 * Searches the box between two corners and passes the places of the SearchResponse to the
 * callback.
 */
package vn.tormerel.services.place.internal

import vn.tormerel.services.MFPlace
import vn.tormerel.services.MFServiceCallback
import vn.tormerel.services.MFServiceTask
import vn.tormerel.services.internal.MFServicesImp
import vn.tormerel.services.internal.ServiceCall
import vn.tormerel.services.internal.toParameter
import vn.tormerel.services.place.MFViewboxSearchOptions
import vn.tormerel.services.place.internal.model.SearchResponse

internal object ViewboxSearchService {
    fun enqueueCall(
        services: MFServicesImp,
        options: MFViewboxSearchOptions,
        callback: MFServiceCallback<Array<MFPlace>>
    ): MFServiceTask {
        // Both corners are sent just as given, each as "lat,lng". For example, (20.99, 105.80)
        // goes as "20.99,105.8", because Double.toString drops the trailing zero.
        val url = ServiceCall.url(services, "place/viewbox-search", mapOf(
            "southwest" to options.southwest.toParameter(),
            "northeast" to options.northeast.toParameter()
        ))
        return ServiceCall.enqueue(services, url, SearchResponse::class.java, callback) { it.places }
    }
}
