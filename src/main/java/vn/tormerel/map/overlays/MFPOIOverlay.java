/*
 * Overlay type for places; takes its id and removal from LayerOverlay.
 */
package vn.tormerel.map.overlays;

public final class MFPOIOverlay extends LayerOverlay {

    public MFPOIOverlay(MFPOIOverlayOptions options, LayerOverlayDelegate delegate) {
        super(delegate);
    }
}
