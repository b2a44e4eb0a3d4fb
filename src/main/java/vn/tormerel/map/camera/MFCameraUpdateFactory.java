/*
 * Static helpers building MFCameraUpdate values, where each value not passed becomes null and so
 * keeps the map's current one when the update is resolved.
 */
package vn.tormerel.map.camera;

import vn.tormerel.types.MFLocationCoordinate;

public final class MFCameraUpdateFactory {

    private MFCameraUpdateFactory() {
    }

    public static MFCameraUpdate newCameraPosition(MFCameraPosition position) {
        // Sets all four values, so the map's current camera has no effect on the result.
        return new MFCameraUpdate(position.getTarget(), position.getZoom(), position.getTilt(), position.getBearing());
    }

    /** Moves the centre only; zoom, tilt and bearing stay. */
    public static MFCameraUpdate newCoordinate(MFLocationCoordinate coordinate) {
        return new MFCameraUpdate(coordinate, null, null, null);
    }

    public static MFCameraUpdate newCoordinateZoom(MFLocationCoordinate coordinate, double zoom) {
        return new MFCameraUpdate(coordinate, zoom, null, null);
    }

    /** Changes the zoom only; the centre stays. */
    public static MFCameraUpdate zoomTo(double zoom) {
        return new MFCameraUpdate(null, zoom, null, null);
    }
}
