/*
 * Overlay type for buildings; takes its id and removal from LayerOverlay.
 */
package vn.tormerel.map.overlays;

public final class MFBuildingOverlay extends LayerOverlay {

    public MFBuildingOverlay(MFBuildingOverlayOptions options, LayerOverlayDelegate delegate) {
        super(delegate);
    }
}
