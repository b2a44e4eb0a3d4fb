/*
 * Passes an overlay's remove() on to the LayerOverlayManager given at construction, which drops it
 * by id and redraws if it was present.
 */
package vn.tormerel.map.core;

import vn.tormerel.map.overlays.LayerOverlayDelegate;

class LayerOverlayDelegateImpl implements LayerOverlayDelegate
{
    private final LayerOverlayManager layerOverlayManager;

    LayerOverlayDelegateImpl(LayerOverlayManager layerOverlayManager)
    {
        this.layerOverlayManager = layerOverlayManager;
    }

    @Override
    public void removeOverlay(long id)
    {
        layerOverlayManager.removeOverlay(id);
    }
}
