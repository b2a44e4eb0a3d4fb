package vn.tormerel.map.core;

import java.util.LinkedHashMap;
import java.util.Map;

import vn.tormerel.map.overlays.LayerOverlay;

/**
 * Holds the overlays on the map by id. Map4D.clear() does not reach it.
 */
class LayerOverlayManager
{
    private final MapNative mapNative;
    private final Map<Long, LayerOverlay> overlays = new LinkedHashMap<>();

    LayerOverlayManager(MapNative mapNative)
    {
        this.mapNative = mapNative;
    }

    void addOverlay(LayerOverlay overlay)
    {
        overlays.put(overlay.getId(), overlay);
        mapNative.setMapDirty();
    }

    void removeOverlay(long id)
    {
        if (overlays.remove(id) != null)
            mapNative.setMapDirty();
    }
}
