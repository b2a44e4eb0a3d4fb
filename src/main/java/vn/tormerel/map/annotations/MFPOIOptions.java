/*
 * Collects the settings for one POI before it exists, as a chained builder whose setters store a
 * value and return the same instance. The MFPOI constructor reads each value once through the
 * getters, so the options object can be reused or changed afterward without affecting POIs already
 * built.
 */
package vn.tormerel.map.annotations;

import android.graphics.Color;
import android.view.View;

import vn.tormerel.types.MFLocationCoordinate;

public final class MFPOIOptions {
    private MFLocationCoordinate position;
    private String title;
    private String subtitle;
    private String type;
    private int titleColor;
    private MFBitmapDescriptor icon;
    private View iconView;
    private float zIndex;
    private Object userData;
    private boolean visible;
    private boolean touchable;

    /**
     * Defaults: position at coordinate (0,0), empty title, subtitle and type, blue title, no icon
     * or view, z-index 1.0, no user data, visible and touchable. Empty strings rather than null
     * let MFPOI's setters call equals on them.
     */
    public MFPOIOptions() {
        this.position = new MFLocationCoordinate(0,0);
        this.title = "";
        this.subtitle = "";
        this.type = "";
        this.titleColor = Color.BLUE;
        this.icon = null;
        this.iconView = null;
        this.zIndex = 1.0F;
        this.userData = null;
        this.visible = true;
        this.touchable = true;
    }

    /**
     * No validation: null or any other value is stored as given.
     */
    public MFPOIOptions position(MFLocationCoordinate position) {
        this.position = position;
        return this;
    }

    public MFPOIOptions title(String title) {
        this.title = title;
        return this;
    }

    public MFPOIOptions subtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public MFPOIOptions type(String type) {
        this.type = type;
        return this;
    }

    public MFPOIOptions titleColor(int titleColor) {
        this.titleColor = titleColor;
        return this;
    }

    public MFPOIOptions icon(MFBitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /**
     * If set, the view replaces the icon when the POI is built, whatever icon() was given.
     */
    public MFPOIOptions iconView(View iconView) {
        this.iconView = iconView;
        return this;
    }

    public MFPOIOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    /**
     * Stored as-is and passed to the POI's inherited userData field.
     */
    public MFPOIOptions userData(Object userData) {
        this.userData = userData;
        return this;
    }

    public MFPOIOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public MFPOIOptions touchable(boolean touchable) {
        this.touchable = touchable;
        return this;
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

    public float getZIndex() {
        return this.zIndex;
    }

    public Object getUserData() {
        return userData;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public boolean isTouchable() {
        return this.touchable;
    }
}
