package vn.tormerel.services

import android.content.Context

/**
 * What every map service needs: the access key sent with each request and the context it was
 * made from.
 */
abstract class MFServices(options: MFServicesOptions) {
    abstract val accessKey: String?
    abstract val context: Context?
}
