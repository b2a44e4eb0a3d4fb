package vn.tormerel.map.overlays;

/**
 * Receives the removal of an overlay, keyed by the overlay's id.
 */
public interface LayerOverlayDelegate {

    void removeOverlay(long id);
}
