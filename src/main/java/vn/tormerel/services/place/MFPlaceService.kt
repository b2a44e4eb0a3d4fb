/*
 * Exposes place lookups: detail by id, and text, nearby and viewbox searches. Each one hands a
 * shared MFServicesImp, the caller's options and the callback to the matching internal service.
 * That service enqueues the call and returns its MFServiceTask.
 */
package vn.tormerel.services.place

import java.io.IOException
import kotlin.jvm.Throws
import vn.tormerel.services.MFPlace
import vn.tormerel.services.MFServiceCallback
import vn.tormerel.services.MFServiceTask
import vn.tormerel.services.MFServicesOptions
import vn.tormerel.services.internal.MFServicesImp
import vn.tormerel.services.place.internal.NearbySearchService
import vn.tormerel.services.place.internal.PlaceDetailService
import vn.tormerel.services.place.internal.TextSearchService
import vn.tormerel.services.place.internal.ViewboxSearchService

class MFPlaceService(options: MFServicesOptions) {
    /**
     * Built once per MFPlaceService, so every request from this instance uses the same resolved
     * access key and weakly held Context.
     */
    private val services = MFServicesImp(options)

    /**
     * Unlike the searches, this callback's value is nullable, so a detail lookup can complete
     * without a place.
     */
    fun getDetail(id: String, callback: MFServiceCallback<MFPlaceDetail?>): MFServiceTask {
        return PlaceDetailService.enqueueCall(services, id, callback)
    }

    @Throws(IOException::class)
    fun textSearch(
        textSearchOptions: MFTextSearchOptions,
        callback: MFServiceCallback<Array<MFPlace>>
    ): MFServiceTask {
        return TextSearchService.enqueueCall(services, textSearchOptions, callback)
    }

    @Throws(IOException::class)
    fun nearbySearch(
        nearBySearchOptions: MFNearBySearchOptions,
        callback: MFServiceCallback<Array<MFPlace>>
    ): MFServiceTask {
        return NearbySearchService.enqueueCall(services, nearBySearchOptions, callback)
    }

    @Throws(IOException::class)
    fun viewboxSearch(
        viewboxSearchOptions: MFViewboxSearchOptions,
        callback: MFServiceCallback<Array<MFPlace>>
    ): MFServiceTask {
        return ViewboxSearchService.enqueueCall(services, viewboxSearchOptions, callback)
    }
}
