/*
 * Options passed when creating a tile overlay; it declares no fields.
 */
package vn.tormerel.map.overlays;

public final class MFTileOverlayOptions {
}
