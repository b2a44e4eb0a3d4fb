package vn.tormerel.map.core;

/**
 * Handed to MFMapView.getMapAsync; called on the main thread with the map once it is ready.
 */
public interface OnMapReadyCallback
{
    void onMapReady(Map4D map4D);
}
