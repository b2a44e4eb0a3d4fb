/*
 * Stands in for the turn-by-turn navigation engine and its UI, which are not rebuilt here: told
 * when the navigation view can take a route.
 */
package vn.tormerel.navigation.ui

interface OnNavigationReadyCallback {
    fun onNavigationReady(isRunning: Boolean)
}
