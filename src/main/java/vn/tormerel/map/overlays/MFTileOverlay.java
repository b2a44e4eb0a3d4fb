/*
 * Overlay type for tiles; takes its id and removal from LayerOverlay.
 */
package vn.tormerel.map.overlays;

public final class MFTileOverlay extends LayerOverlay {

    public MFTileOverlay(MFTileOverlayOptions options, LayerOverlayDelegate delegate) {
        super(delegate);
    }
}
