package vn.tormerel.app.fragments

import vn.tormerel.app.activity.HomeActivity

internal class ShowBottomNavigationRunnable(
    private val activity: HomeActivity?,
    private val isShow: Boolean
) : Runnable {

    override fun run() {
        // If the activity is null, nothing happens.
        if (activity != null) {
            activity.showBottomNavigationView(isShow)
        }
    }
}
