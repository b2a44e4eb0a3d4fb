package vn.tormerel.map.annotations;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import vn.tormerel.types.MFLocationCoordinate;

/**
 * Fluent builder read by the MFPolyline constructor. Defaults: no points, width 1, black, zIndex 0.
 */
public final class MFPolylineOptions {
    private final List<MFLocationCoordinate> points = new ArrayList<>();
    private float width = 1f;
    private int color = Color.BLACK;
    private float zIndex;

    /** Appends a point to the line. */
    public MFPolylineOptions add(MFLocationCoordinate point) {
        this.points.add(point);
        return this;
    }

    public MFPolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    /** A colour as "#RRGGBB" or "#AARRGGBB". */
    public MFPolylineOptions color(String color) {
        this.color = Color.parseColor(color);
        return this;
    }

    public MFPolylineOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public List<MFLocationCoordinate> getPoints() {
        return this.points;
    }

    public float getWidth() {
        return this.width;
    }

    public int getColor() {
        return this.color;
    }

    public float getZIndex() {
        return this.zIndex;
    }
}
