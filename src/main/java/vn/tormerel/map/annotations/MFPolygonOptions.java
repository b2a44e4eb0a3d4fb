/*
 * Fluent builder read by MFPolygon: add() appends to one list kept in add order, and getPoints()
 * returns that list itself, which MFPolygon copies.
 */
package vn.tormerel.map.annotations;

import java.util.ArrayList;
import java.util.List;

import vn.tormerel.types.MFLocationCoordinate;

public final class MFPolygonOptions {
    private final List<MFLocationCoordinate> points = new ArrayList<>();

    /** Appends a corner of the outline. */
    public MFPolygonOptions add(MFLocationCoordinate point) {
        this.points.add(point);
        return this;
    }

    public List<MFLocationCoordinate> getPoints() {
        return this.points;
    }
}
