/*
 * Stands in for the turn-by-turn navigation engine and its UI, which are not rebuilt here: what
 * the navigation view reports while it guides along a route.
 */
package vn.tormerel.navigation.ui

interface NavigationListener {
    fun onCancelNavigation()
    fun onNavigationStart()
    fun onNavigationFinished()
    fun onNavigationRunning()
}
