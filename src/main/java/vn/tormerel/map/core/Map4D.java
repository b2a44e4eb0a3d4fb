package vn.tormerel.map.core;

import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Date;
import java.util.List;

import vn.tormerel.map.annotations.AnnotationDelegate;
import vn.tormerel.map.annotations.MFBuilding;
import vn.tormerel.map.annotations.MFBuildingOptions;
import vn.tormerel.map.annotations.MFCircle;
import vn.tormerel.map.annotations.MFCircleOptions;
import vn.tormerel.map.annotations.MFMarker;
import vn.tormerel.map.annotations.MFMarkerOptions;
import vn.tormerel.map.annotations.MFPOI;
import vn.tormerel.map.annotations.MFPOIOptions;
import vn.tormerel.map.annotations.MFPolygon;
import vn.tormerel.map.annotations.MFPolygonOptions;
import vn.tormerel.map.annotations.MFPolyline;
import vn.tormerel.map.annotations.MFPolylineOptions;
import vn.tormerel.map.camera.MFCameraPosition;
import vn.tormerel.map.camera.MFCameraUpdate;
import vn.tormerel.map.camera.MFCameraUpdateFactory;
import vn.tormerel.map.overlays.LayerOverlayDelegate;
import vn.tormerel.map.overlays.MFBuildingOverlay;
import vn.tormerel.map.overlays.MFBuildingOverlayOptions;
import vn.tormerel.map.overlays.MFGroundOverlay;
import vn.tormerel.map.overlays.MFGroundOverlayOptions;
import vn.tormerel.map.overlays.MFPOIOverlay;
import vn.tormerel.map.overlays.MFPOIOverlayOptions;
import vn.tormerel.map.overlays.MFTileOverlay;
import vn.tormerel.map.overlays.MFTileOverlayOptions;
import vn.tormerel.types.MFLocationCoordinate;

/**
 * Public map controller with no state of its own beyond the collaborators it is given. Each call
 * is forwarded to the native map, the annotation or overlay managers, the UI settings or the
 * location layer. Only code in this package can construct it.
 */
public final class Map4D {

    public interface OnMyLocationButtonClickListener
    {
        /** Called when the My Location button is clicked. */
        boolean onMyLocationButtonClick();
    }

    public interface OnMyLocationClickListener
    {
        /** Called when the My Location object is clicked. */
        void onMyLocationClick(@NonNull Location location);
    }

    public interface OnMarkerDragListener
    {
        void onMarkerDragStart(MFMarker marker);
        void onMarkerDrag(MFMarker marker);
        void onMarkerDragEnd(MFMarker marker);
    }

    public interface OnMarkerClickListener
    {
        boolean onMarkerClick(MFMarker marker);
    }

    public interface OnCameraMoveStartedListener
    {
        /**
         * Reason codes for onCameraMoveStarted. moveCamera and animateCamera in this class both
         * report REASON_DEVELOPER_ANIMATION, which is 3, before the camera changes.
         */
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        /**
         * Called when camera motion has started.
         *
         * @param reason The reason for movement, can be one of:
         *               {@link #REASON_GESTURE},
         *               {@link #REASON_API_ANIMATION}, or
         *               {@link #REASON_DEVELOPER_ANIMATION}.
         */
        void onCameraMoveStarted(int reason);
    }


    public interface OnCameraMoveListener
    {
        void onCameraMove();
    }

    /**
     * Interface definition for a callback to be invoked when a tap on a map but do not tap on the marker, circle or polyline occurs.
     *
     * @see OnMarkerClickListener
     * @see OnCircleClickListener
     * @see OnPolylineClickListener
     */
    public interface OnMapClickListener
    {
        /**
         * Called when a tap occurs on map but do not tap on the marker, circle or polyline.
         *
         * @param point The coordinate of the point that was tapped.
         */
        void onMapClick(@NonNull MFLocationCoordinate point);
    }

    public interface OnCameraIdleListener
    {
        /**
         * Called when the map has no camera motion (movement, tilt and
         * zoom) being made.
         */
        void onCameraIdle();
    }

    /**
     * Interface definition for a callback to be invoked when the user taps the building on map.
     *
     * @see MFBuilding
     */
    public interface OnBuildingClickListener
    {
        /**
         * Called when the user taps building on map.
         *
         * @param buildingId The id of the building tapped.
         * @param name The name of the building tapped.
         * @param coordinate The coordinate of the building tapped.
         */
        void onBuildingClick(String buildingId, String name, MFLocationCoordinate coordinate);
    }

    /**
     * Interface definition for a callback to be invoked when the user taps the building user created on map.
     *
     * @see MFBuilding
     */
    public interface OnUserBuildingClickListener
    {
        /**
         * Called when the user taps building user created on map.
         *
         * @param building The building tapped.
         */
        void onUserBuildingClick(MFBuilding building);
    }

    /**
     * Interface definition for a callback to be invoked when the user taps the POI on map.
     *
     * @see MFPOI
     */
    public interface OnPOIClickListener
    {
        /**
         * Called when the user taps POI on map.
         *
         * @param poiId The id of the POI tapped.
         * @param name The name of the POI tapped.
         * @param coordinate The coordinate of the POI tapped.
         */
        void onPOIClick(String poiId, String name, MFLocationCoordinate coordinate);
    }

    /**
     * Interface definition for a callback to be invoked when the user taps the POI user created on map.
     *
     * @see MFPOI
     */
    public interface OnUserPOIClickListener
    {
        /**
         * Called when the user taps POI user creates on map.
         *
         * @param poi  POI tapped.
         */
        void onUserPOIClick(MFPOI poi);
    }

    /**
     * Interface definition for a callback to be invoked when an info window has been clicked.
     *
     * @see MFMarker
     */
    public interface OnInfoWindowClickListener
    {
        /**
         * Called when an info window has been clicked.
         *
         * @param marker The marker whose info window was clicked.
         */
        void onInfoWindowClick(MFMarker marker);
    }

    /**
     * Interface definition for a callback to be invoked when a polyline is clicked.
     *
     * @see MFPolyline
     */
    public interface OnPolylineClickListener
    {
        /**
         * Called when this polyline has been clicked.
         *
         * @param polyline The polyline object that has been clicked.
         */
        void onPolylineClick(MFPolyline polyline);
    }

    /**
     * Interface definition for a callback to be invoked when a polygon is clicked.
     *
     * @see MFPolygon
     */
    public interface OnPolygonClickListener
    {
        /**
         * Called when this polygon has been clicked.
         *
         * @param polygon The polygon object that was clicked.
         */
        void onPolygonClick(MFPolygon polygon);
    }

    /**
     * Interface definition for a callback to be invoked when a circle is clicked.
     *
     * @see MFCircle
     */
    public interface OnCircleClickListener
    {
        /**
         * Called when this circle has been clicked.
         *
         * @param circle The circle object that has been clicked.
         */
        void onCircleClick(MFCircle circle);
    }

    /**
     * Registered through setOnMapModeHandler. setSwitchMode no longer affects the map, so this
     * handler is the way to control mode switching.
     */
    public interface OnMapModeHandler
    {
        /**
          * Called when the map mode should be changed.
          *
          * @return True if developer want to change map mode, otherwise return false.
          */
        boolean shouldChangeMapMode();
    }

    public interface OnMapModeChangeListener
    {
        /**
         * Called when the map mode has been changed.
         *
         * @param is3DMode The boolean value specify current map mode. True if map is in 3D mode, otherwise it is 2D mode.
         */
        void onMapModeChange(boolean is3DMode);
    }

    /**
     * Registered through setInfoWindowAdapter, which hands it to the annotation manager.
     */
    public interface InfoWindowAdapter
    {
        /**
         * Returns the content to be placed inside an info window.
         * @param marker The marker to be displayed.
         * @return the content for the inside of an info window.
         *
         * @see #getInfoWindow
         */
        View getInfoContents(MFMarker marker);

        /**
         * Returns a custom view for the info window frame.
         * @param marker The marker to be displayed.
         * @return a custom view for an info window frame.
         *
         * @see #getInfoContents
         */
        View getInfoWindow(MFMarker marker);
    }

    // ==============================================================
    // Internal properties
    // ==============================================================
    private final AnnotationManager annotationManager;
    private final LayerOverlayManager layerOverlayManager;
    private final MapNative mapNative;
    private final MFUiSettings uiSettings;
    private final MyLocationLayerDelegate myLocationLayerDelegate;
    private final MFProjection projection;
    private final LayerOverlayDelegate layerOverlayDelegate;
    private final AnnotationDelegate annotationDelegate;
    private final OnGesturesManagerInteractionListener onGesturesManagerInteractionListener;
    /**
     * Used only by the short-distance branch of animateCamera. The flyTo branch passes no
     * duration.
     */
    private final long defaultAnimateCameraDurationInMs = 500;

    // ==============================================================
    // Constructor
    // ==============================================================
    Map4D(MFUiSettings uiSettings,
          MFProjection projection,
          AnnotationManager annotationManager,
          LayerOverlayManager layerOverlayManager,
          MyLocationLayerDelegate myLocationLayerDelegate,
          MapNative mapNative,
          OnGesturesManagerInteractionListener onGesturesManagerInteractionListener)
    {
        this.uiSettings = uiSettings;
        this.projection = projection;
        this.annotationManager = annotationManager;
        this.layerOverlayManager = layerOverlayManager;
        this.myLocationLayerDelegate = myLocationLayerDelegate;
        this.mapNative = mapNative;
        this.onGesturesManagerInteractionListener = onGesturesManagerInteractionListener;

        // Both delegates wrap the same manager instances held above, so objects created by the add
        // methods report changes back to the manager that holds them.
        layerOverlayDelegate = new LayerOverlayDelegateImpl(layerOverlayManager);
        annotationDelegate = new AnnotationDelegateImpl(annotationManager);
    }

    // ==============================================================
    // Clear map
    // ==============================================================
    public final void clear()
    {
        // Only annotations are cleared here. Overlays added through the add overlay methods go to
        // the layer overlay manager and are left in place.
        annotationManager.clear();
    }

    // ==============================================================
    // Location
    // ==============================================================
    public Location getMyLocation()
    {
        return myLocationLayerDelegate.getMyLocation();
    }

    // ==============================================================
    // Camera position
    // ==============================================================
    public MFCameraPosition getCameraPosition()
    {
        return mapNative.getCameraPosition();
    }

    /**
     * Applies the same padding to all four sides, so a padding of 20 is passed as 20, 20, 20, 20.
     */
    public MFCameraPosition getCameraPositionForBounds(@NonNull MFCoordinateBounds bounds,
                                                       @IntRange(from = 0) int padding)
    {
        return mapNative.getCameraPositionForBounds(bounds, padding, padding, padding, padding);
    }

    public MFCameraPosition getCameraPositionForBounds(@NonNull MFCoordinateBounds bounds,
                                                       int paddingLeft,
                                                       int paddingTop,
                                                       int paddingRight,
                                                       int paddingBottom)
    {
        return mapNative.getCameraPositionForBounds(bounds, paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    // ==============================================================
    // Helpers
    // ==============================================================
    public MFProjection getProjection()
    {
        return projection;
    }

    public MFUiSettings getUiSettings()
    {
        return uiSettings;
    }

    /**
     * Every add method follows the same order: build the object around the shared delegate,
     * register it with its manager, then return it as the handle for later changes.
     */
    public MFMarker addMarker(@NonNull MFMarkerOptions options)
    {
        MFMarker marker = new MFMarker(options, annotationDelegate);
        annotationManager.addMarker(marker);
        return marker;
    }

    public MFPolyline addPolyline(@NonNull MFPolylineOptions options)
    {
        MFPolyline polyline = new MFPolyline(options, annotationDelegate);
        annotationManager.addPolyline(polyline);
        return polyline;
    }

    public MFPolygon addPolygon(@NonNull MFPolygonOptions options)
    {
        MFPolygon polygon = new MFPolygon(options, annotationDelegate);
        annotationManager.addPolygon(polygon);
        return polygon;
    }

    public MFCircle addCircle(@NonNull MFCircleOptions options)
    {
        MFCircle circle = new MFCircle(options, annotationDelegate);
        annotationManager.addCircle(circle);
        return circle;
    }

    public MFPOI addPOI(@NonNull MFPOIOptions options)
    {
        MFPOI poi = new MFPOI(options, annotationDelegate);
        annotationManager.addPOI(poi);
        return poi;
    }

    public MFBuilding addBuilding(@NonNull MFBuildingOptions options)
    {
        MFBuilding building = new MFBuilding(options, annotationDelegate);
        annotationManager.addBuilding(building);
        return building;
    }

    // ==============================================================
    // Overlays
    // ==============================================================
    public MFTileOverlay addTileOverlay(@NonNull MFTileOverlayOptions options)
    {
        // Overlays are built around the overlay delegate and registered with the layer overlay
        // manager, not the annotation manager, so clear() does not remove them.
        MFTileOverlay tileOverlay = new MFTileOverlay(options, layerOverlayDelegate);
        layerOverlayManager.addOverlay(tileOverlay);
        return tileOverlay;
    }

    public MFBuildingOverlay addBuildingOverlay(@NonNull MFBuildingOverlayOptions options)
    {
        MFBuildingOverlay buildingOverlay = new MFBuildingOverlay(options, layerOverlayDelegate);
        layerOverlayManager.addOverlay(buildingOverlay);
        return buildingOverlay;
    }

    public MFGroundOverlay addGroundOverlay(@NonNull MFGroundOverlayOptions options)
    {
        MFGroundOverlay groundOverlay = new MFGroundOverlay(options, layerOverlayDelegate);
        layerOverlayManager.addOverlay(groundOverlay);
        return groundOverlay;
    }

    public MFPOIOverlay addPOIOverlay(@NonNull MFPOIOverlayOptions options)
    {
        MFPOIOverlay poiOverlay = new MFPOIOverlay(options, layerOverlayDelegate);
        layerOverlayManager.addOverlay(poiOverlay);
        return poiOverlay;
    }

    // ==============================================================
    // Camera changed
    // ==============================================================
    public void moveCamera(@NonNull MFCameraUpdate cameraUpdate)
    {
        // Listeners are told the move started before the target position is computed or applied.
        this.mapNative.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);

        // The update is resolved against this map's current state before moving, so relative
        // updates start from the camera as it is now.
        MFCameraPosition cameraPosition = cameraUpdate.getCameraPosition(this);

        this.mapNative.moveTo(cameraPosition);
    }

    /**
     * Chooses between a timed move and a fly animation based on how far the target lies from the
     * middle of the screen.
     */
    public void animateCamera(@NonNull MFCameraUpdate cameraUpdate)
    {
        mapNative.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);

        MFCameraPosition cameraPosition = cameraUpdate.getCameraPosition(this);

        Point targetPoint = projection.latLngToScreenCoordinate(cameraPosition.getTarget());
        // The screen size is divided by density so the center is expressed in scaled units rather
        // than raw pixels.
        float density = MapContext.getDensity();

        Point screenSize = mapNative.getScreenSize();
        int widthScreen = (int)(screenSize.x / density);
        int heightScreen = (int)(screenSize.y / density);

        // Example: a 1080 by 1920 pixel screen at density 3 gives 360 by 640, so the center is
        // (180, 320). A target closer than 180 to that point uses moveTo over 500 ms.
        Point screenCenter = new Point(widthScreen / 2, heightScreen / 2);

        // Short distances are animated directly, longer ones use a fly animation
        if (MathUtils.distance(screenCenter, targetPoint) < screenCenter.x)
        {
            mapNative.moveTo(cameraPosition, defaultAnimateCameraDurationInMs);
        }
        else
        {
            mapNative.flyTo(cameraPosition);
        }
    }

    // ==============================================================
    // Location enabled
    // ==============================================================
    public boolean isMyLocationEnabled()
    {
        return myLocationLayerDelegate.isMyLocationEnabled();
    }

    public void setMyLocationEnabled(boolean enable)
    {
        myLocationLayerDelegate.setMyLocationEnabled(enable);
    }

    public void enable3DMode(boolean enable)
    {
        mapNative.enable3DMode(enable);
    }

    public void setTime(Date date)
    {
        mapNative.setTime(date);
    }

    /**
     * Kept for compatibility only. The argument is ignored and the call just logs an error.
     */
    @Deprecated
    public void setSwitchMode(MFSwitchMode switchMode)
    {
        final String deprecatedLog = "Method setSwitchMode() is no longer support. User shouldChangeMapMode delegate instead.";
        Log.e("Map4D", deprecatedLog);
    }

    /**
     * Always returns MFSwitchMode.Default, whatever was passed to setSwitchMode, and logs an
     * error.
     */
    @Deprecated
    public MFSwitchMode getSwitchMode()
    {
        final String deprecatedLog = "Method setSwitchMode() is no longer support. User shouldChangeMapMode delegate instead.";
        Log.e("Map4D", deprecatedLog);
        return MFSwitchMode.Default;
    }

    public final void setOnMapModeHandler(OnMapModeHandler onMapModeHandler)
    {
        mapNative.setOnMapModeHandler(onMapModeHandler);
    }

    public final void setOnMapModeChange(OnMapModeChangeListener onMapModeChange)
    {
        mapNative.setOnMapModeChange(onMapModeChange);
    }

    public boolean is3DMode()
    {
        return mapNative.is3DMode();
    }

    /**
     * Sets a callback that's invoked when the My Location button is clicked.
     *
     * @param listener the callback invoked when the My Location button is clicked.
     */
    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener)
    {
        myLocationLayerDelegate.setOnMyLocationButtonClickListener(listener);
    }


    /**
     * Sets a callback that's invoked when a marker has been clicked.
     *
     * @param listener the callback to be invoked when a marker is clicked
     */
    public void setOnMarkerClickListener(OnMarkerClickListener listener)
    {
        annotationManager.setOnMarkerClickListener(listener);
    }

    /**
     * Sets a callback that's invoked when a marker has been dragged.
     *
     * @param listener the callback to be invoked when a marker is dragged
     */
    public void setOnMarkerDragListener(OnMarkerDragListener listener)
    {
        annotationManager.setOnMarkerDragListener(listener);
    }

    /**
     * Sets a callback that's invoked when the 'My Location' object has been clicked.
     *
     * @param listener the callback to be invoked when the 'My Location' object is clicked
     */
    public void setOnMyLocationClickListener(OnMyLocationClickListener listener)
    {
        // Clicks on the My Location object are routed through the annotation manager, while the My
        // Location button listener goes to the location layer delegate.
        annotationManager.setOnMyLocationClickListener(listener);
    }

    /**
     * Sets a callback that's invoked when the 'Polyline' object has been clicked.
     *
     * @param listener the callback to be invoked when one of the polylines is clicked
     */
    public void setOnPolylineClickListener(OnPolylineClickListener listener)
    {
        annotationManager.setOnPolylineClickListener(listener);
    }

    /**
     * Sets a callback that's invoked when the 'Polygon' object has been clicked.
     *
     * @param listener the callback to be invoked when one of the polygons is clicked
     */
    public void setOnPolygonClickListener(OnPolygonClickListener listener)
    {
        annotationManager.setOnPolygonClickListener(listener);
    }

    /**
     * Sets a callback that's invoked when the 'Circle' object has been clicked.
     *
     * @param listener the callback to be invoked when one of the circles is clicked
     */
    public void setOnCircleClickListener(OnCircleClickListener listener)
    {
        annotationManager.setOnCircleClickListener(listener);
    }

    /**
     * No range check is done here. The value goes to the native map unchanged, and the
     * MapConstants zoom limits are not applied in this method.
     */
    public void setMaxZoomPreference(double maxZoom)
    {
        mapNative.setMaxZoomPreference(maxZoom);
    }

    public void setMinZoomPreference(double minZoom)
    {
        mapNative.setMinZoomPreference(minZoom);
    }

    public void setMaxNativeZoom(double maxNativeZoom)
    {
        mapNative.setMaxNativeZoom(maxNativeZoom);
    }

    /**
     * Taps on the base map, its buildings and its POIs are registered with the gesture manager
     * listener. Clicks on user-added buildings and POIs go to the annotation manager instead.
     */
    public final void setOnMapClickListener(@Nullable OnMapClickListener listener)
    {
        onGesturesManagerInteractionListener.onSetMapClickListener(listener);
    }

    public final void setOnCameraMoveStartedListener(@Nullable OnCameraMoveStartedListener listener)
    {
        mapNative.setOnCameraMoveStartedListener(listener);
    }

    public final void setOnCameraMoveListener(@Nullable OnCameraMoveListener listener)
    {
        mapNative.setOnCameraMoveListener(listener);
    }

    public final void setOnCameraIdleListener(@Nullable OnCameraIdleListener listener)
    {
        mapNative.setOnCameraIdleListener(listener);
    }

    public void setOnBuildingClickListener(OnBuildingClickListener clickListener)
    {
        onGesturesManagerInteractionListener.setOnBuildingClickListener(clickListener);
    }

    /**
     * This covers buildings added with addBuilding. Buildings drawn by the map itself use
     * setOnBuildingClickListener.
     */
    public void setOnUserBuildingClickListener(OnUserBuildingClickListener clickListener)
    {
        annotationManager.setOnUserBuildingClickListener(clickListener);
    }

    public void setOnPOIClickListener(OnPOIClickListener poiClickListener)
    {
        onGesturesManagerInteractionListener.setOnPOIClickListener(poiClickListener);
    }

    /**
     * This covers POIs added with addPOI. POIs drawn by the map itself use setOnPOIClickListener.
     */
    public void setOnUserPOIClickListener(OnUserPOIClickListener clickListener)
    {
        annotationManager.setOnUserPOIClickListener(clickListener);
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener)
    {
        annotationManager.setOnInfoWindowClickListener(listener);
    }

    public String getSelectedPlace()
    {
        return mapNative.getSelectedPlace();
    }

    public void setInfoWindowAdapter(InfoWindowAdapter infoWindowAdapter)
    {
        annotationManager.setInfoWindowAdapter(infoWindowAdapter);
    }

    public void setFilterPlaces(List<String> types)
    {
        mapNative.setFilterPlaces(types);
    }

    public List<String> getFilterPlaces()
    {
        return mapNative.getFilterPlaces();
    }

    public void setPOIsEnabled(boolean enable)
    {
        mapNative.setPOIsEnabled(enable);
    }

    public boolean isPOIsEnabled()
    {
        return mapNative.isPOIsEnabled();
    }

    public void setBuildingsEnabled(boolean enable)
    {
        mapNative.setBuildingsEnabled(enable);
    }

    public boolean isBuildingsEnabled()
    {
        return mapNative.isBuildingsEnabled();
    }

    /**
     * A null id is ignored, and the native map is not called.
     */
    public void setHiddenBuilding(@Nullable String buildingId)
    {
        if (buildingId != null)
            mapNative.setHiddenBuilding(buildingId);
    }

    /**
     * A null id is ignored, and the native map is not called.
     */
    public void setUnhiddenBuilding(@Nullable String buildingId)
    {
        if (buildingId != null)
            mapNative.setUnhiddenBuilding(buildingId);
    }

    /**
     * Unlike the hide and unhide calls, null is passed through to the native map unchanged.
     */
    public void setSelectedBuildings(@Nullable List<String> buildingIds)
    {
        mapNative.setSelectedBuildings(buildingIds);
    }

    public void setWaterEffectEnabled(boolean enable)
    {
        mapNative.setWaterEffectEnabled(enable);
    }


    // ==============================================================
    // Helper
    // ==============================================================
    public void setScrollGesturesEnabled(boolean enable)
    {
        uiSettings.setScrollGesturesEnabled(enable);
    }

    public void setZoomGesturesEnabled(boolean enable)
    {
        uiSettings.setZoomGesturesEnabled(enable);
    }

    public void setRotateGesturesEnabled(boolean enable)
    {
        uiSettings.setRotateGesturesEnabled(enable);
    }

    public void setTiltGesturesEnabled(boolean enable)
    {
        uiSettings.setTiltGesturesEnabled(enable);
    }

    public void setAllGesturesEnabled(boolean enable)
    {
        uiSettings.setAllGesturesEnabled(enable);
    }

    /**
     * The keys written here must match those read in onRestoreInstanceState, or the saved camera
     * and mode are silently lost.
     */
    void onSaveInstanceState(Bundle outState)
    {
        // Save the camera position
        outState.putParcelable(MapConstants.STATE_CAMERA_POSITION, getCameraPosition());
        // Save the 3d mode
        outState.putBoolean(MapConstants.STATE_3D_MODE, is3DMode());
    }

    /**
     * Restores the camera first, then the 3D mode.
     */
    void onRestoreInstanceState(Bundle savedInstanceState)
    {
        MFCameraPosition savedCameraPosition = savedInstanceState.getParcelable(MapConstants.STATE_CAMERA_POSITION);
        if (savedCameraPosition != null)
        {
            // The saved position is rebuilt through the builder before use rather than used as it
            // came from the bundle.
            final MFCameraPosition position = new MFCameraPosition.Builder(savedCameraPosition).build();
            // Going through moveCamera means camera-move-started listeners receive the developer
            // reason during restore.
            this.moveCamera(MFCameraUpdateFactory.newCameraPosition(position));
        }
        // If the key is absent, Bundle.getBoolean returns false, so the map is put into 2D mode.
        enable3DMode(savedInstanceState.getBoolean(MapConstants.STATE_3D_MODE));
    }

    /**
     * Map4D only forwards listener registration through this interface. Delivering the taps is
     * left to whatever implements it.
     */
    interface OnGesturesManagerInteractionListener
    {
        void onSetMapClickListener(@Nullable OnMapClickListener listener);
        void setOnBuildingClickListener(OnBuildingClickListener clickListener);
        void setOnPOIClickListener(OnPOIClickListener clickListener);
    }
}
