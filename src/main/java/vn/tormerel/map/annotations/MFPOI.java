/*
 * Holds the state of one point-of-interest map label (position, title, subtitle, type, title
 * color, icon, visibility, touchability) and forwards each effective change to the annotation
 * delegate. It is built either from an MFPOIOptions object, copying each option once, or directly
 * from a place id and a few values with no delegate. Each setter writes the field first and then,
 * if getAnnotationDelegate returns non-null, calls the matching setPOI method with getId(); most
 * setters return early when the new value equals the current one, so repeated calls send nothing.
 */
package vn.tormerel.map.annotations;

import android.view.View;

import vn.tormerel.types.MFLocationCoordinate;

public final class MFPOI extends Annotation {
    private String placeId;
    private MFLocationCoordinate position;
    private String title;
    private String subtitle;
    private String type;
    private int titleColor;
    private MFBitmapDescriptor icon;
    private View iconView;
    private boolean visible;
    private boolean touchable;

    /**
     * Z-order used by the place-id constructor; it matches the MFPOIOptions default of 1.0.
     */
    private final static float Z_INDEX = 1.0f;

    //region Super
    public MFPOI(MFPOIOptions options, AnnotationDelegate delegate) {
        super(delegate, options.getZIndex());

        this.position = options.getPosition();
        this.title = options.getTitle();
        this.subtitle = options.getSubTitle();
        this.type = options.getType();
        this.titleColor = options.getTitleColor();
        this.icon = options.getIcon();
        this.iconView = options.getIconView();
        // userData is inherited from the base class; values are copied here, so later changes to
        // the options object do not reach this POI.
        this.userData = options.getUserData();
        this.visible = options.isVisible();
        this.touchable = options.isTouchable();

        // A supplied view takes precedence: it is rendered into a bitmap descriptor that replaces
        // any icon set in the options.
        if(this.iconView != null) {
            this.icon = MFBitmapDescriptorFactory.fromView(this.iconView);
        }
    }

    public MFPOI(String placeId, MFLocationCoordinate position, String title, int titleColor, String type) {
        // Passes null as the delegate, so setters on such an instance update fields but only
        // notify if getAnnotationDelegate later returns non-null. Icon and iconView stay null,
        // subtitle is empty, and this is the only constructor that sets placeId.
        super(null, Z_INDEX);

        this.placeId = placeId;
        this.position = position;
        this.title = title;
        this.subtitle = "";
        this.type = type;
        this.titleColor = titleColor;
        this.userData = null;
        this.visible = true;
        this.touchable = true;
    }

    //endregion

    //region Getter
    public String getPlaceId() {
        return this.placeId;
    }

    public MFLocationCoordinate getPosition() {
        return this.position;
    }

    public String getTitle() {
        return this.title;
    }

    public String getSubTitle() {
        return this.subtitle;
    }

    public String getType() {
        return this.type;
    }

    public int getTitleColor() {
        return this.titleColor;
    }

    public MFBitmapDescriptor getIcon() {
        return this.icon;
    }

    public View getIconView() {
        return this.iconView;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public boolean isTouchable() {
        return this.touchable;
    }
    //endregion

    //region Setter
    public void setPosition(MFLocationCoordinate position) {
        // Compared with equals, so an equal coordinate held in a new object is ignored and the
        // delegate is not called.
        if(this.position.equals(position))
            return;
        this.position = position;

        AnnotationDelegate delegate = this.getAnnotationDelegate();
        if(delegate != null)
            delegate.setPOIPosition(this.getId(), this.position);
    }

    public void setTitle(String title) {
        if(this.title.equals(title))
            return;
        this.title = title;

        AnnotationDelegate delegate = this.getAnnotationDelegate();
        if(delegate != null)
            delegate.setPOITitle(this.getId(), this.title);
    }

    public void setSubTitle(String subTitle) {
        if(this.subtitle.equals(subTitle))
            return;
        this.subtitle = subTitle;

        AnnotationDelegate delegate = this.getAnnotationDelegate();
        if(delegate != null)
            delegate.setPOISubTitle(this.getId(), this.subtitle);
    }

    public void setType(String type) {
        if(this.type.equals(type))
            return;
        this.type = type;

        AnnotationDelegate delegate = this.getAnnotationDelegate();
        if(delegate != null)
            delegate.setPOIType(this.getId(), this.type);
    }

    public void setTitleColor(int titleColor) {
        if(this.titleColor == titleColor)
            return;
        this.titleColor = titleColor;

        AnnotationDelegate delegate = this.getAnnotationDelegate();
        if(delegate != null)
            delegate.setPOIColor(this.getId(), this.titleColor);
    }

    /**
     * No equality check: the view is converted on every call and the delegate always receives the
     * new descriptor.
     */
    public void setIconView(View iconView) {
        this.iconView = iconView;
        this.icon = MFBitmapDescriptorFactory.fromView(this.iconView);

        AnnotationDelegate delegate = this.getAnnotationDelegate();
        if(delegate != null)
            delegate.setPOIIcon(this.getId(), this.icon);
    }

    /**
     * Also unconditional; iconView is left unchanged, so getIconView can still return an earlier
     * view.
     */
    public void setIcon(MFBitmapDescriptor icon) {
        this.icon = icon;

        AnnotationDelegate delegate = this.getAnnotationDelegate();
        if(delegate != null)
            delegate.setPOIIcon(this.getId(), this.icon);
    }

    public void setVisible(boolean visible) {
        if(this.visible == visible)
            return;
        this.visible = visible;

        AnnotationDelegate delegate = this.getAnnotationDelegate();
        if(delegate != null)
            delegate.setPOIVisible(this.getId(), this.visible);
    }

    public void setTouchable(boolean touchable) {
        if(this.touchable == touchable)
            return;
        this.touchable = touchable;

        AnnotationDelegate delegate = this.getAnnotationDelegate();
        if(delegate != null)
            delegate.setPOITouchable(this.getId(), this.touchable);
    }
    //endregion
}
