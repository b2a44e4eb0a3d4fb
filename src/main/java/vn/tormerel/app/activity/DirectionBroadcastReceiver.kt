/*
 * Handles location broadcasts for DirectionActivity and keeps all of its state on that activity.
 * It parses the JSON extra into myLocation and, when needMoveToMyLocation is set, centres the
 * camera on it. It then adds the position marker or animates it to the new fix. Last, when a start
 * or end field shows the my-location label, it rebuilds that place and redraws the route. Fields
 * such as animatorSet, listRoutesPolyline and the refresh flags must already be set up on the
 * activity before a broadcast arrives.
 */
package vn.tormerel.app.activity

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.animation.LinearInterpolator
import android.widget.TextView

import com.google.gson.Gson

import vn.tormerel.app.R
import vn.tormerel.app.models.Location
import vn.tormerel.app.utils.MapUtils
import vn.tormerel.map.camera.MFCameraUpdateFactory
import vn.tormerel.types.MFLocationCoordinate

/**
 * Process received message includes: update user location
 */
class DirectionBroadcastReceiver(val activity: DirectionActivity): BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            "BROAD_CAST_LOCATION_SEND_MY_LOCATION" -> {
                val myLocationString = intent.getStringExtra("MY_LOCATION_OBJECT")
                // Gson returns null for a null string, so a missing extra clears myLocation, and
                // the check below ends processing.
                activity.myLocation = Gson().fromJson(myLocationString, Location::class.java)
                if(activity.myLocation == null)
                    return
                if(activity.needMoveToMyLocation){
                    activity.myLocation?.let {
                        activity.map4D?.apply {
                            this.animateCamera(MFCameraUpdateFactory.newCoordinate(
                                MFLocationCoordinate(
                                    it.lat,
                                    it.lng
                                )
                            ))
                            // The flag is cleared only inside the map4D block, so if the map is
                            // not ready yet, the next broadcast tries the camera move again.
                            activity.needMoveToMyLocation = false
                        }
                    }
                }

                // The first fix places the marker directly; every later fix animates it from
                // wherever the marker currently sits.
                if (activity.myLocationMarker == null) {
                    activity.myLocationMarker = activity.addMarker(
                        R.drawable.ic_my_position_app_36dp,
                        MFLocationCoordinate(activity.myLocation!!.lat, activity.myLocation!!.lng),
                        0.5F, 0.5F, 40F)
                } else {
                    // animate myLocationMarker to the new position
                    val lastCoordinate = activity.myLocationMarker!!.position
                    val lastLatitude = lastCoordinate.latitude
                    val lastLongitude = lastCoordinate.longitude
                    // Holds the latest value from latAnimation. The longitude listener reads it,
                    // so each frame pairs the current longitude with the most recent latitude from
                    // the same set.
                    var lat = 0f
                    // Cancelling the previous set stops two animations from moving the marker at
                    // once when fixes arrive within the 1000 ms duration.
                    if (activity.animatorSet.isRunning) {
                        activity.animatorSet.cancel()
                    }
                    activity.animatorSet = AnimatorSet()
                    // The ends are converted to Float, so the marker settles on the float-rounded
                    // coordinate rather than the exact double in myLocation.
                    val latAnimation = ValueAnimator.ofFloat(
                        lastLatitude.toFloat(),
                        activity.myLocation!!.lat.toFloat()
                    )
                    latAnimation.addUpdateListener { valueAnimator: ValueAnimator ->
                        lat = valueAnimator.animatedValue as Float
                    }
                    val lngAnimation = ValueAnimator.ofFloat(
                        lastLongitude.toFloat(),
                        activity.myLocation!!.lng.toFloat()
                    )
                    // Only this listener writes the marker position, using both values;
                    // latAnimation only updates lat.
                    lngAnimation.addUpdateListener { valueAnimator: ValueAnimator ->
                        val lng = valueAnimator.animatedValue as Float
                        activity.myLocationMarker?.apply {
                            this.position = MFLocationCoordinate(lat.toDouble(), lng.toDouble())
                        }
                    }
                    activity.animatorSet.interpolator = LinearInterpolator()
                    activity.animatorSet.duration = 1000
                    activity.animatorSet.playTogether(latAnimation, lngAnimation)
                    activity.animatorSet.start()
                }

                // Once routes are drawn, they are recomputed only while
                // needRefreshRouteWhenChooseYourLocation is set; otherwise only the marker moves.
                if (activity.listRoutesPolyline.size > 0 && !activity.needRefreshRouteWhenChooseYourLocation) {
                    return
                }
                // only update direction on map when my location marker is used
                if (activity.equals(activity.findViewById<TextView>(R.id.startLocation)?.text.toString(), R.string.myLocation)
                    || activity.equals(activity.findViewById<TextView>(R.id.endLocation)?.text.toString(), R.string.myLocation)
                ) {
                    val realLocation = activity.myLocation
                    realLocation?.let {
                        // The start field takes precedence. If both fields show the label, only
                        // startPlace is replaced.
                        if (activity.equals(activity.findViewById<TextView>(R.id.startLocation)?.text.toString(), R.string.myLocation)) {
                            activity.startPlace = MapUtils.initPlaceFromLocation(
                                "myLocation",
                                activity.resources.getString(R.string.myLocation),
                                null,
                                realLocation
                            )
                        } else if (activity.equals(activity.findViewById<TextView>(R.id.endLocation)?.text.toString(), R.string.myLocation)) {
                            activity.destinationPlace = MapUtils.initPlaceFromLocation(
                                "myLocation",
                                activity.resources.getString(R.string.myLocation),
                                null,
                                realLocation
                            )
                        }
                        // The route is redrawn only when both ends are known; with one end
                        // missing, only the place is stored.
                        if (activity.startPlace != null && activity.destinationPlace != null) {
                            activity.resetToFastestRoute()
                            activity.repaintDirectionsOnMap()
                            activity.hideAllBottomSheetView()
                            activity.showDirectionDetailBottomSheet(true)
                        }
                        // Cleared even when no redraw happened, so later fixes skip this block
                        // unless no routes exist yet or the flag is set again.
                        activity.needRefreshRouteWhenChooseYourLocation = false
                        Log.i("DirectionActivity.kt", "Update marker myLocation position")
                    }
                }
            }
        }
    }
}
