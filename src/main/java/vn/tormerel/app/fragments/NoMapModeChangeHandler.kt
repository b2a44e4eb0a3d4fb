package vn.tormerel.app.fragments

import vn.tormerel.map.core.Map4D

// Handler that prevents automatic map mode switching
private object NoMapModeChangeHandler : Map4D.OnMapModeHandler {
    /**
     * Always returns false, so this handler never allows a map mode change.
     */
    override fun shouldChangeMapMode(): Boolean = false
}
