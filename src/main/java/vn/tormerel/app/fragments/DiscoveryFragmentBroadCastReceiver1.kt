package vn.tormerel.app.fragments

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.animation.LinearInterpolator

import com.google.gson.Gson

import vn.tormerel.app.R
import vn.tormerel.app.models.Location
import vn.tormerel.types.MFLocationCoordinate

/**
 * Keeps the fragment's own location and marker in step with BROAD_CAST_LOCATION_SEND_MY_LOCATION
 * broadcasts; other actions are ignored.
 */
internal class DiscoveryFragmentBroadCastReceiver1(private val fragment: DiscoveryFragment) :
    BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            "BROAD_CAST_LOCATION_SEND_MY_LOCATION" -> {
                val myLocation =
                    Gson().fromJson(
                        intent?.getStringExtra("MY_LOCATION_OBJECT"),
                        Location::class.java
                    )

                // fromJson gives null for a missing extra, and then the whole update is skipped.
                myLocation?.let {
                    fragment.myLocation = Location(it.lat, it.lng)
                    if (fragment.needMoveToMyLocation) {
                        // If the map isn't ready, the flag stays set so the next broadcast tries
                        // the move again.
                        if (fragment.map4D != null) {
                            fragment.animateToLatLngZoom(MFLocationCoordinate(it.lat, it.lng))
                            fragment.needMoveToMyLocation = false
                        }
                    } else if (fragment.needStartFromMyLocationToDestination) {
                        fragment.startNavigationScreen()
                        fragment.needStartFromMyLocationToDestination = false
                    }

                    if (fragment.myLocationMarker == null) {
                        fragment.myLocationMarker =
                            fragment.addMarker(R.drawable.ic_my_position_app_36dp, MFLocationCoordinate(it.lat, it.lng), 0.5f, 0.5f)
                    } else {
                        var lat = 0f
                        fragment.myLocation = Location(it.lat, it.lng)

                        val marker = fragment.myLocationMarker!!
                        val markerPosition = marker.position
                        // Stop any glide still running so two animations don't both write the
                        // marker position.
                        if (fragment.animatorSet.isRunning) {
                            fragment.animatorSet.cancel()
                        }
                        fragment.animatorSet = AnimatorSet()
                        val valueAnimator: ValueAnimator =
                            ValueAnimator.ofFloat(markerPosition.latitude.toFloat(), fragment.myLocation!!.lat.toFloat())
                        // This listener only stores the latitude; the longitude listener below
                        // writes the combined position.
                        valueAnimator.addUpdateListener { animation -> lat = animation.animatedValue as Float }
                        val valueAnimator1: ValueAnimator =
                            ValueAnimator.ofFloat(
                                markerPosition.longitude.toFloat(),
                                fragment.myLocation!!.lng.toFloat()
                            )
                        valueAnimator1.addUpdateListener { animation ->
                            val lng = animation.animatedValue as Float
                            fragment.myLocationMarker?.position =
                                MFLocationCoordinate(
                                    lat.toDouble(),
                                    lng.toDouble()
                                )
                        }
                        fragment.animatorSet.interpolator = LinearInterpolator()
                        // A 1000 ms linear glide: from 21.00 to 21.01 latitude, the marker sits at
                        // 21.005 after 500 ms.
                        fragment.animatorSet.duration = 1000
                        fragment.animatorSet.playTogether(valueAnimator, valueAnimator1)
                        fragment.animatorSet.start()
                    }

                }
            }
        }
    }
}
