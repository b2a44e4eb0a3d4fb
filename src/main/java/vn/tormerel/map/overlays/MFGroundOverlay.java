/*
 * Overlay type for ground images; takes its id and removal from LayerOverlay.
 */
package vn.tormerel.map.overlays;

public final class MFGroundOverlay extends LayerOverlay {

    public MFGroundOverlay(MFGroundOverlayOptions options, LayerOverlayDelegate delegate) {
        super(delegate);
    }
}
