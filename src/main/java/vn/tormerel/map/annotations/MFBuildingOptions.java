/*
 * Fluent builder read by MFBuilding, defaulting to an empty footprint; coordinates() keeps the
 * caller's list itself, and MFBuilding makes its own copy when built.
 */
package vn.tormerel.map.annotations;

import java.util.ArrayList;
import java.util.List;

import vn.tormerel.types.MFLocationCoordinate;

public final class MFBuildingOptions {
    private List<MFLocationCoordinate> coordinates = new ArrayList<>();

    /** The footprint of the building, corner by corner. */
    public MFBuildingOptions coordinates(List<MFLocationCoordinate> coordinates) {
        this.coordinates = coordinates;
        return this;
    }

    public List<MFLocationCoordinate> getCoordinates() {
        return this.coordinates;
    }
}
