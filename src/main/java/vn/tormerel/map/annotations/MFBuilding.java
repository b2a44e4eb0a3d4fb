/*
 * Building annotation holding a footprint copied from its options when built, so later changes to
 * the caller's list don't reach it; it passes 0f where markers pass their zIndex.
 */
package vn.tormerel.map.annotations;

import java.util.ArrayList;
import java.util.List;

import vn.tormerel.types.MFLocationCoordinate;

public final class MFBuilding extends Annotation {
    private final List<MFLocationCoordinate> coordinates;

    public MFBuilding(MFBuildingOptions options, AnnotationDelegate delegate) {
        super(delegate, 0f);
        this.coordinates = new ArrayList<>(options.getCoordinates());
    }

    /** The footprint, corner by corner. */
    public List<MFLocationCoordinate> getCoordinates() {
        return this.coordinates;
    }
}
