package vn.tormerel.map.core;

import android.graphics.Point;

/**
 * Screen distances, and the Web-Mercator projection. x and y are fractions of the world map
 * (0..1, x from longitude -180 eastwards, y from the north edge southwards); at zoom z the world
 * is TILE_SIZE * 2^z density-independent pixels wide.
 */
final class MathUtils
{
    static final double TILE_SIZE = 256;
    /** The latitude where the square Mercator world ends. */
    static final double MAX_LATITUDE = 85.05112878;

    private MathUtils() {}

    static double distance(Point a, Point b)
    {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }

    static double worldSize(double zoom)
    {
        return TILE_SIZE * Math.pow(2, zoom);
    }

    static double longitudeToX(double longitude)
    {
        return (longitude + 180) / 360;
    }

    static double latitudeToY(double latitude)
    {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double xToLongitude(double x)
    {
        return x * 360 - 180;
    }

    static double yToLatitude(double y)
    {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
