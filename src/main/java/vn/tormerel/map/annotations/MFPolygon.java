/*
 * Polygon annotation that copies its outline from the options when built, so points added to those
 * options later don't reach it.
 */
package vn.tormerel.map.annotations;

import java.util.ArrayList;
import java.util.List;

import vn.tormerel.types.MFLocationCoordinate;

public final class MFPolygon extends Annotation {
    private final List<MFLocationCoordinate> points;

    public MFPolygon(MFPolygonOptions options, AnnotationDelegate delegate) {
        super(delegate, 0f);
        this.points = new ArrayList<>(options.getPoints());
    }

    public List<MFLocationCoordinate> getPoints() {
        return this.points;
    }
}
