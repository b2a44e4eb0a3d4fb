/*
 * An immutable pair of south-west and north-east corners. Its Builder widens four running
 * extremes, one coordinate at a time.
 */
package vn.tormerel.map.core;

import vn.tormerel.types.MFLocationCoordinate;

/**
 * The smallest latitude/longitude box holding every coordinate given to its Builder.
 */
public final class MFCoordinateBounds
{
    private final MFLocationCoordinate southWest;
    private final MFLocationCoordinate northEast;

    private MFCoordinateBounds(MFLocationCoordinate southWest, MFLocationCoordinate northEast)
    {
        this.southWest = southWest;
        this.northEast = northEast;
    }

    public MFLocationCoordinate getSouthWest()
    {
        return southWest;
    }

    public MFLocationCoordinate getNorthEast()
    {
        return northEast;
    }

    public static final class Builder
    {
        /**
         * The extremes start at the infinities so the first include sets all four edges. A build()
         * with nothing included passes these infinities on to the corners.
         */
        private double south = Double.POSITIVE_INFINITY;
        private double west = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double east = Double.NEGATIVE_INFINITY;

        public Builder include(MFLocationCoordinate coordinate)
        {
            // Each axis keeps its minimum and maximum: including (10, 100) and then (12, 98) gives
            // south-west (10, 98) and north-east (12, 100). Longitudes are compared as plain
            // numbers, so a span across 180 is not wrapped.
            south = Math.min(south, coordinate.getLatitude());
            north = Math.max(north, coordinate.getLatitude());
            west = Math.min(west, coordinate.getLongitude());
            east = Math.max(east, coordinate.getLongitude());
            return this;
        }

        public MFCoordinateBounds build()
        {
            return new MFCoordinateBounds(new MFLocationCoordinate(south, west), new MFLocationCoordinate(north, east));
        }
    }
}
