/*
 * Point annotation built from MFMarkerOptions, whose position and icon can change later while its
 * anchor and zIndex are fixed at construction. AnnotationDelegateImpl drops the value it is sent
 * and only asks for a redraw by id, so the stored field is what AnnotationManager's hit test
 * reads.
 */
package vn.tormerel.map.annotations;

import vn.tormerel.types.MFLocationCoordinate;

/**
 * A point icon on the map. Setters store the value, then tell the delegate.
 */
public final class MFMarker extends Annotation {
    private MFLocationCoordinate position;
    private MFBitmapDescriptor icon;
    /**
     * Fraction of the icon's width that lies left of the position, read by AnnotationManager at
     * each tap.
     */
    private final float anchorU;
    private final float anchorV;

    public MFMarker(MFMarkerOptions options, AnnotationDelegate delegate) {
        super(delegate, options.getZIndex());
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.anchorU = options.getAnchorU();
        this.anchorV = options.getAnchorV();
        // As for MFPOI, an icon view replaces the icon.
        if (options.getIconView() != null) {
            // Rendered once here through fromView, so later changes to the view don't reach the
            // icon until setIcon is called.
            this.icon = MFBitmapDescriptorFactory.fromView(options.getIconView());
        }
    }

    public MFLocationCoordinate getPosition() {
        return this.position;
    }

    public MFBitmapDescriptor getIcon() {
        return this.icon;
    }

    public float getAnchorU() {
        return this.anchorU;
    }

    public float getAnchorV() {
        return this.anchorV;
    }

    public void setPosition(MFLocationCoordinate position) {
        this.position = position;

        // Without a delegate only the field changes.
        AnnotationDelegate delegate = this.getAnnotationDelegate();
        if (delegate != null)
            delegate.setMarkerPosition(this.getId(), this.position);
    }

    public void setIcon(MFBitmapDescriptor icon) {
        this.icon = icon;

        AnnotationDelegate delegate = this.getAnnotationDelegate();
        if (delegate != null)
            delegate.setMarkerIcon(this.getId(), this.icon);
    }
}
