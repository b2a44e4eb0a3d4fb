/*
 * Options passed when creating a POI overlay; it declares no fields.
 */
package vn.tormerel.map.overlays;

public final class MFPOIOverlayOptions {
}
