/*
 * Circle annotation whose centre and radius are read once from its options when built and can't
 * change afterwards; it passes 0f where markers pass their zIndex.
 */
package vn.tormerel.map.annotations;

import vn.tormerel.types.MFLocationCoordinate;

public final class MFCircle extends Annotation {
    private final MFLocationCoordinate center;
    private final double radius;

    public MFCircle(MFCircleOptions options, AnnotationDelegate delegate) {
        super(delegate, 0f);
        this.center = options.getCenter();
        this.radius = options.getRadius();
    }

    public MFLocationCoordinate getCenter() {
        return this.center;
    }

    /** In metres. */
    public double getRadius() {
        return this.radius;
    }
}
