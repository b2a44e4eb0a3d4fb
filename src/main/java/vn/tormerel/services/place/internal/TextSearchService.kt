/*
 * Sends the user's text to the text search endpoint and hands the places of the SearchResponse to
 * the callback.
 */
package vn.tormerel.services.place.internal

import vn.tormerel.services.MFPlace
import vn.tormerel.services.MFServiceCallback
import vn.tormerel.services.MFServiceTask
import vn.tormerel.services.internal.MFServicesImp
import vn.tormerel.services.internal.ServiceCall
import vn.tormerel.services.place.MFTextSearchOptions
import vn.tormerel.services.place.internal.model.SearchResponse

internal object TextSearchService {
    fun enqueueCall(
        services: MFServicesImp,
        options: MFTextSearchOptions,
        callback: MFServiceCallback<Array<MFPlace>>
    ): MFServiceTask {
        // appendQueryParameter encodes the text, so spaces and Vietnamese letters arrive intact.
        // An empty text is not null, so it is still sent, as an empty parameter.
        val url = ServiceCall.url(services, "place/text-search", mapOf("text" to options.text))
        return ServiceCall.enqueue(services, url, SearchResponse::class.java, callback) { it.places }
    }
}
