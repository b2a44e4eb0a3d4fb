package vn.tormerel.map.core;

import android.graphics.Point;
import android.graphics.PointF;

import vn.tormerel.map.camera.MFCameraPosition;
import vn.tormerel.types.MFLocationCoordinate;

/**
 * Converts between coordinates and points on the map view, in density-independent pixels from its
 * top left, for the camera the map has now (Web Mercator, turned by the bearing; tilt is not
 * taken into account).
 */
public final class MFProjection
{
    private final MapNative mapNative;

    MFProjection(MapNative mapNative)
    {
        this.mapNative = mapNative;
    }

    public Point latLngToScreenCoordinate(MFLocationCoordinate coordinate)
    {
        PointF point = toScreen(coordinate);
        return new Point(Math.round(point.x), Math.round(point.y));
    }

    PointF toScreen(MFLocationCoordinate coordinate)
    {
        MFCameraPosition camera = mapNative.getCameraPosition();
        double scale = MathUtils.worldSize(camera.getZoom());
        double dx = (MathUtils.longitudeToX(coordinate.getLongitude()) - MathUtils.longitudeToX(camera.getTarget().getLongitude())) * scale;
        double dy = (MathUtils.latitudeToY(coordinate.getLatitude()) - MathUtils.latitudeToY(camera.getTarget().getLatitude())) * scale;
        // A bearing of 90 puts east at the top: the world turns by minus the bearing on screen.
        double angle = Math.toRadians(-camera.getBearing());
        PointF center = screenCenter();
        return new PointF((float) (center.x + dx * Math.cos(angle) - dy * Math.sin(angle)),
                (float) (center.y + dx * Math.sin(angle) + dy * Math.cos(angle)));
    }

    MFLocationCoordinate fromScreen(float x, float y)
    {
        MFCameraPosition camera = mapNative.getCameraPosition();
        double scale = MathUtils.worldSize(camera.getZoom());
        PointF center = screenCenter();
        double sx = x - center.x;
        double sy = y - center.y;
        double angle = Math.toRadians(camera.getBearing());
        double worldX = MathUtils.longitudeToX(camera.getTarget().getLongitude()) + (sx * Math.cos(angle) - sy * Math.sin(angle)) / scale;
        double worldY = MathUtils.latitudeToY(camera.getTarget().getLatitude()) + (sx * Math.sin(angle) + sy * Math.cos(angle)) / scale;
        return new MFLocationCoordinate(MathUtils.yToLatitude(worldY), MathUtils.xToLongitude(worldX));
    }

    private PointF screenCenter()
    {
        Point size = mapNative.getScreenSize();
        float density = MapContext.getDensity();
        return new PointF(size.x / density / 2, size.y / density / 2);
    }
}
