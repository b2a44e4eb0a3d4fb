/*
 * TimerTask that collapses DirectionActivity's sliding panel when its Timer fires. It posts the
 * change to the UI thread because the task runs on the Timer's own thread.
 */
package vn.tormerel.app.activity

import com.sothree.slidinguppanel.SlidingUpPanelLayout

import java.util.TimerTask

import vn.tormerel.app.R

class SlidingPanelTask(private val activity: DirectionActivity): TimerTask() {
    override fun run() {
        activity.runOnUiThread {
            activity.findViewById<SlidingUpPanelLayout>(R.id.slideLayout).apply {
                this.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
            }
        }
    }
}
