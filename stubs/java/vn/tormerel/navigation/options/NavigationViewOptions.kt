/*
 * Stands in for the turn-by-turn navigation engine and its UI, which are not rebuilt here: what
 * a navigation is started with. The direction options are kept with the route; the stand-in does
 * not reroute, so it does not use them.
 */
package vn.tormerel.navigation.options

import vn.tormerel.navigation.ui.NavigationListener
import vn.tormerel.services.direction.MFDirectionOptions
import vn.tormerel.services.direction.MFRoute

class NavigationViewOptions private constructor(
    val directionsRoute: MFRoute?,
    val directionOptions: MFDirectionOptions?,
    val navigationListener: NavigationListener?
) {
    class Builder internal constructor() {
        private var directionsRoute: MFRoute? = null
        private var directionOptions: MFDirectionOptions? = null
        private var navigationListener: NavigationListener? = null

        fun directionsRoute(route: MFRoute) = apply { directionsRoute = route }

        fun directionOptions(options: MFDirectionOptions) = apply { directionOptions = options }

        fun navigationListener(listener: NavigationListener) = apply { navigationListener = listener }

        /** The stand-in follows the device's location; it has no simulation. */
        fun shouldSimulateRoute(simulate: Boolean) = this

        fun build() = NavigationViewOptions(directionsRoute, directionOptions, navigationListener)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
