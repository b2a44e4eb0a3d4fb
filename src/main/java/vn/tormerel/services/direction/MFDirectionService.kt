/*
 * Turns MFDirectionOptions into a request to the route endpoint and hands it to ServiceCall.
 * ServiceCall runs it on a worker thread, parses a DirectionResponse and gives the callback its
 * routes on the main thread.
 */
package vn.tormerel.services.direction

import vn.tormerel.services.MFServiceCallback
import vn.tormerel.services.MFServiceTask
import vn.tormerel.services.MFServicesOptions
import vn.tormerel.services.direction.internal.DirectionResponse
import vn.tormerel.services.internal.MFServicesImp
import vn.tormerel.services.internal.ServiceCall
import vn.tormerel.services.internal.toParameter

class MFDirectionService(options: MFServicesOptions) {
    /**
     * Made once from the options; it supplies the access key for each URL and the signature for
     * each enqueued call.
     */
    private val services = MFServicesImp(options)

    /**
     * Routes between the options' points, the one for the requested weighting first and then the
     * alternatives.
     */
    fun calculate(options: MFDirectionOptions, callback: MFServiceCallback<Array<MFRoute>>): MFServiceTask {
        // ServiceCall.url drops a null language or weighting, so the server's own defaults apply.
        // Points go as "lat,lng": an origin of (21.0288, 105.8525) becomes "21.0288,105.8525". A
        // weighting goes as its number, so FASTEST is sent as "1".
        val url = ServiceCall.url(services, "route", mapOf(
            "origin" to options.origin.toParameter(),
            "destination" to options.destination.toParameter(),
            "mode" to options.mode.rawValue,
            "language" to options.language,
            "weighting" to options.weighting?.rawValue
        ))
        return ServiceCall.enqueue(services, url, DirectionResponse::class.java, callback) { it.routes }
    }
}
