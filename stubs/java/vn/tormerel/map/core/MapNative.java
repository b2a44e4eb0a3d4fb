/*
 * Stands in for the native renderer's bridge (JNI), which this build does not have. It loads no
 * native library and draws nothing; it keeps the state the map reads back: the camera (clamped to
 * the zoom preferences and to MapConstants' tilt range), the 3D flag, zoom preferences, POI and
 * building switches, place filters, hidden and selected buildings, time and screen size. Camera
 * moves take effect at once, then the move and idle listeners are called.
 */
package vn.tormerel.map.core;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import vn.tormerel.map.camera.MFCameraPosition;
import vn.tormerel.types.MFLocationCoordinate;

class MapNative
{
    private static final AtomicLong nextApplicationPointer = new AtomicLong(1);

    private final long androidApplicationPointer = nextApplicationPointer.getAndIncrement();
    private MFCameraPosition cameraPosition = new MFCameraPosition.Builder().build();
    private boolean mapDirty = true;
    private boolean mode3D = false;
    private double minZoomPreference = MapConstants.MINIMUM_ZOOM;
    private double maxZoomPreference = MapConstants.MAXIMUM_ZOOM;
    private double maxNativeZoom = MapConstants.MAXIMUM_ZOOM;
    private boolean poisEnabled = true;
    private boolean buildingsEnabled = true;
    private boolean waterEffectEnabled = false;
    private List<String> filterPlaces = new ArrayList<>();
    private final Set<String> hiddenBuildings = new HashSet<>();
    private List<String> selectedBuildings = new ArrayList<>();
    private Date time = new Date();
    private final Point screenSize = new Point();

    private Map4D.OnMapModeHandler onMapModeHandler;
    private Map4D.OnMapModeChangeListener onMapModeChangeListener;
    private Map4D.OnCameraMoveStartedListener onCameraMoveStartedListener;
    private Map4D.OnCameraMoveListener onCameraMoveListener;
    private Map4D.OnCameraIdleListener onCameraIdleListener;

    long getAndroidApplicationPointer()
    {
        return androidApplicationPointer;
    }

    /** True once after each change, so the renderer draws the next frame without pausing. */
    synchronized boolean isMapDirty()
    {
        boolean dirty = mapDirty;
        mapDirty = false;
        return dirty;
    }

    synchronized void setMapDirty()
    {
        mapDirty = true;
    }

    // ==============================================================
    // Camera
    // ==============================================================
    MFCameraPosition getCameraPosition()
    {
        return cameraPosition;
    }

    void onCameraMoveStarted(int reason)
    {
        if (onCameraMoveStartedListener != null)
            onCameraMoveStartedListener.onCameraMoveStarted(reason);
    }

    void moveTo(MFCameraPosition position)
    {
        cameraPosition = new MFCameraPosition.Builder(position)
                .zoom(clampZoom(position.getZoom()))
                .tilt(Math.max(MapConstants.MIN_TILT, Math.min(MapConstants.MAX_TILT, position.getTilt())))
                .build();
        setMapDirty();
        if (onCameraMoveListener != null)
            onCameraMoveListener.onCameraMove();
        // Below the 3D zoom the map goes back to 2D, unless the mode handler says no.
        if (mode3D && cameraPosition.getZoom() < MapConstants.MINIMUM_ZOOM_3D
                && (onMapModeHandler == null || onMapModeHandler.shouldChangeMapMode()))
            enable3DMode(false);
        if (onCameraIdleListener != null)
            onCameraIdleListener.onCameraIdle();
    }

    /** Without a renderer there are no frames to animate over: the camera is set at once. */
    void moveTo(MFCameraPosition position, long durationInMs)
    {
        moveTo(position);
    }

    void flyTo(MFCameraPosition position)
    {
        moveTo(position);
    }

    private double clampZoom(double zoom)
    {
        return Math.max(minZoomPreference, Math.min(maxZoomPreference, zoom));
    }

    /**
     * The camera (bearing and tilt 0) that shows the bounds as large as they fit in the view less
     * the padding (left, top, right, bottom, in density-independent pixels), with the middle of
     * the bounds in the middle of what the padding leaves.
     */
    MFCameraPosition getCameraPositionForBounds(MFCoordinateBounds bounds, int left, int top, int right, int bottom)
    {
        float density = MapContext.getDensity();
        double width = Math.max(1, screenSize.x / density - left - right);
        double height = Math.max(1, screenSize.y / density - top - bottom);
        double west = MathUtils.longitudeToX(bounds.getSouthWest().getLongitude());
        double east = MathUtils.longitudeToX(bounds.getNorthEast().getLongitude());
        double north = MathUtils.latitudeToY(bounds.getNorthEast().getLatitude());
        double south = MathUtils.latitudeToY(bounds.getSouthWest().getLatitude());
        // A single point has no extent: the zoom becomes infinite and is clamped to the maximum.
        double zoom = clampZoom(Math.min(log2(width / ((east - west) * MathUtils.TILE_SIZE)),
                log2(height / ((south - north) * MathUtils.TILE_SIZE))));
        double scale = MathUtils.worldSize(zoom);
        double centerX = (west + east) / 2 - (left - right) / 2.0 / scale;
        double centerY = (north + south) / 2 - (top - bottom) / 2.0 / scale;
        return new MFCameraPosition.Builder()
                .target(new MFLocationCoordinate(MathUtils.yToLatitude(centerY), MathUtils.xToLongitude(centerX)))
                .zoom(zoom)
                .build();
    }

    private static double log2(double value)
    {
        return Math.log(value) / Math.log(2);
    }

    Point getScreenSize()
    {
        return new Point(screenSize);
    }

    void setScreenSize(int width, int height)
    {
        screenSize.set(width, height);
        setMapDirty();
    }

    // ==============================================================
    // Mode
    // ==============================================================
    void enable3DMode(boolean enable)
    {
        if (mode3D == enable)
            return;
        mode3D = enable;
        setMapDirty();
        if (onMapModeChangeListener != null)
            onMapModeChangeListener.onMapModeChange(enable);
    }

    boolean is3DMode()
    {
        return mode3D;
    }

    void setTime(Date date)
    {
        time = date;
        setMapDirty();
    }

    void setOnMapModeHandler(Map4D.OnMapModeHandler handler)
    {
        onMapModeHandler = handler;
    }

    void setOnMapModeChange(Map4D.OnMapModeChangeListener listener)
    {
        onMapModeChangeListener = listener;
    }

    // ==============================================================
    // Zoom preferences
    // ==============================================================
    void setMaxZoomPreference(double maxZoom)
    {
        maxZoomPreference = maxZoom;
    }

    void setMinZoomPreference(double minZoom)
    {
        minZoomPreference = minZoom;
    }

    void setMaxNativeZoom(double maxNativeZoom)
    {
        this.maxNativeZoom = maxNativeZoom;
    }

    // ==============================================================
    // Listeners
    // ==============================================================
    void setOnCameraMoveStartedListener(Map4D.OnCameraMoveStartedListener listener)
    {
        onCameraMoveStartedListener = listener;
    }

    void setOnCameraMoveListener(Map4D.OnCameraMoveListener listener)
    {
        onCameraMoveListener = listener;
    }

    void setOnCameraIdleListener(Map4D.OnCameraIdleListener listener)
    {
        onCameraIdleListener = listener;
    }

    // ==============================================================
    // Base map places and buildings
    // ==============================================================
    /** The map's own places come from the renderer's data; without it none is ever selected. */
    String getSelectedPlace()
    {
        return null;
    }

    /** A place (POI) or building of the base map, as the renderer has it. */
    static final class Feature
    {
        final boolean building;
        final String id;
        final String name;
        final MFLocationCoordinate coordinate;

        Feature(boolean building, String id, String name, MFLocationCoordinate coordinate)
        {
            this.building = building;
            this.id = id;
            this.name = name;
            this.coordinate = coordinate;
        }
    }

    /**
     * The base map's place or building drawn at the point (density-independent pixels from the
     * view's corner). The renderer's map data is not here: no place or building lies under any
     * point, so this answers none.
     */
    Feature getFeatureAt(android.graphics.PointF point)
    {
        return null;
    }

    void setFilterPlaces(List<String> types)
    {
        filterPlaces = types == null ? new ArrayList<>() : new ArrayList<>(types);
        setMapDirty();
    }

    List<String> getFilterPlaces()
    {
        return new ArrayList<>(filterPlaces);
    }

    void setPOIsEnabled(boolean enable)
    {
        poisEnabled = enable;
        setMapDirty();
    }

    boolean isPOIsEnabled()
    {
        return poisEnabled;
    }

    void setBuildingsEnabled(boolean enable)
    {
        buildingsEnabled = enable;
        setMapDirty();
    }

    boolean isBuildingsEnabled()
    {
        return buildingsEnabled;
    }

    void setHiddenBuilding(String buildingId)
    {
        hiddenBuildings.add(buildingId);
        setMapDirty();
    }

    void setUnhiddenBuilding(String buildingId)
    {
        hiddenBuildings.remove(buildingId);
        setMapDirty();
    }

    void setSelectedBuildings(List<String> buildingIds)
    {
        selectedBuildings = buildingIds == null ? new ArrayList<>() : new ArrayList<>(buildingIds);
        setMapDirty();
    }

    void setWaterEffectEnabled(boolean enable)
    {
        waterEffectEnabled = enable;
        setMapDirty();
    }
}
