package vn.tormerel.services

import android.content.Context

/**
 * Options a service is made with. The builder leaves the access key unset, so the service reads
 * it from the manifest meta-data vn.tormerel.services.ACCESS_KEY.
 */
class MFServicesOptions private constructor(val context: Context, val accessKey: String?) {
    class Builder(private val context: Context) {
        fun build(): MFServicesOptions = MFServicesOptions(context, null)
    }
}
