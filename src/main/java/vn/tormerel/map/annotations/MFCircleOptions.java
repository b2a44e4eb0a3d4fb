/*
 * Fluent builder read by the MFCircle constructor, each setter returning this for chaining; a
 * circle built without center() or radius() gets centre (0,0) and radius 0.
 */
package vn.tormerel.map.annotations;

import vn.tormerel.types.MFLocationCoordinate;

public final class MFCircleOptions {
    private MFLocationCoordinate center = new MFLocationCoordinate(0, 0);
    private double radius;

    public MFCircleOptions center(MFLocationCoordinate center) {
        this.center = center;
        return this;
    }

    /** The radius in metres on the ground. */
    public MFCircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public MFLocationCoordinate getCenter() {
        return this.center;
    }

    public double getRadius() {
        return this.radius;
    }
}
