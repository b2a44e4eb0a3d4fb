/*
 * Stands in for the turn-by-turn navigation engine and its UI, which are not rebuilt here. The
 * engine kept its launch settings in preferences; the stand-in keeps none (a view's progress lives
 * in its saved instance state), so there is nothing to clean up.
 */
package vn.tormerel.navigation.ui

import android.content.Context

object NavigationLauncher {
    @JvmStatic
    fun cleanUpPreferences(context: Context) = Unit
}
