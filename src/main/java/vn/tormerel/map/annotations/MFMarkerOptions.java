package vn.tormerel.map.annotations;

import android.view.View;

import vn.tormerel.types.MFLocationCoordinate;

/**
 * Fluent builder read by the MFMarker constructor. Defaults: position (0,0), no icon, zIndex 0 and
 * the icon centred on the position (anchor 0.5, 0.5).
 */
public final class MFMarkerOptions {
    private MFLocationCoordinate position = new MFLocationCoordinate(0, 0);
    private MFBitmapDescriptor icon;
    private View iconView;
    private float zIndex;
    private float anchorU = 0.5f;
    private float anchorV = 0.5f;

    public MFMarkerOptions position(MFLocationCoordinate position) {
        this.position = position;
        return this;
    }

    public MFMarkerOptions icon(MFBitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /** When non-null, MFMarker renders this view and uses it in place of anything passed to icon(). */
    public MFMarkerOptions iconView(View iconView) {
        this.iconView = iconView;
        return this;
    }

    public MFMarkerOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    /**
     * The point of the icon that sits on the position, as fractions of its width (u) and height
     * (v) from the top left: (0.5, 1) is the bottom centre.
     */
    public MFMarkerOptions anchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
        return this;
    }

    public MFLocationCoordinate getPosition() {
        return this.position;
    }

    public MFBitmapDescriptor getIcon() {
        return this.icon;
    }

    public View getIconView() {
        return this.iconView;
    }

    public float getZIndex() {
        return this.zIndex;
    }

    public float getAnchorU() {
        return this.anchorU;
    }

    public float getAnchorV() {
        return this.anchorV;
    }
}
