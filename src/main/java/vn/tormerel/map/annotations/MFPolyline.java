/*
 * Polyline annotation whose points, stroke width and colour are fixed when built from
 * MFPolylineOptions, its zIndex taken from the options too; AnnotationManager hits it within half
 * the width plus a tolerance of any segment.
 */
package vn.tormerel.map.annotations;

import java.util.ArrayList;
import java.util.List;

import vn.tormerel.types.MFLocationCoordinate;

public final class MFPolyline extends Annotation {
    private final List<MFLocationCoordinate> points;
    private final float width;
    private final int color;

    public MFPolyline(MFPolylineOptions options, AnnotationDelegate delegate) {
        super(delegate, options.getZIndex());
        // A copy, so reusing the options for another line leaves this one as it is.
        this.points = new ArrayList<>(options.getPoints());
        this.width = options.getWidth();
        this.color = options.getColor();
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
}
