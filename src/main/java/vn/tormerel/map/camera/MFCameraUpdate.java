package vn.tormerel.map.camera;

import vn.tormerel.map.core.Map4D;
import vn.tormerel.types.MFLocationCoordinate;

/**
 * A camera change made by MFCameraUpdateFactory. Each value left null keeps the map's current one
 * when the update is resolved.
 */
public final class MFCameraUpdate {
    private final MFLocationCoordinate target;
    private final Double zoom;
    private final Double tilt;
    private final Double bearing;

    MFCameraUpdate(MFLocationCoordinate target, Double zoom, Double tilt, Double bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    /** The position this update leads to from the camera the map has now. */
    public MFCameraPosition getCameraPosition(Map4D map) {
        MFCameraPosition.Builder builder = new MFCameraPosition.Builder(map.getCameraPosition());
        if (target != null)
            builder.target(target);
        if (zoom != null)
            builder.zoom(zoom);
        if (tilt != null)
            builder.tilt(tilt);
        if (bearing != null)
            builder.bearing(bearing);
        return builder.build();
    }
}
