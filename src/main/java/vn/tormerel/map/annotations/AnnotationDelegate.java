/*
 * Declares the calls through which annotation objects push property changes to whatever renders
 * them, each call naming its target by a long id. Methods are grouped by annotation kind (marker,
 * circle, polyline, polygon, POI, building), followed by calls shared across kinds for info
 * windows, z-order, rotation, window anchor and removal. MFPOI, for example, updates its own field
 * first and then calls the matching POI method here, only when a delegate is present and the value
 * actually changed.
 */
package vn.tormerel.map.annotations;

import java.util.List;

import vn.tormerel.map.core.MFPolylineStyle;
import vn.tormerel.types.MFLocationCoordinate;

public interface AnnotationDelegate {

    void setMarkerIcon(long id, MFBitmapDescriptor icon);

    void setMarkerAnchor(long id, float anchorU, float anchorV);

    void setMarkerPosition(long id, MFLocationCoordinate position);

    void setMarkerVisible(long id, boolean visible);

    void setMarkerTouchable(long id, boolean touchable);

    void setMarkerElevation(long id, double elevation);

    void setCircleCenter(long id, MFLocationCoordinate center);

    void setCircleRadius(long id, double radius);

    void setCircleStrokeColor(long id, int strokeColor);

    void setCircleFillColor(long id, int fillColor);

    void setCircleStrokeWidth(long id, float strokeWidth);

    void setCircleVisible(long id, boolean visible);

    void setCircleTouchable(long id, boolean touchable);

    void setPolylinePath(long id, List<MFLocationCoordinate> path);

    void setPolylineStrokeWidth(long id, float strokeWidth);

    void setPolylineStrokeColor(long id, int strokeColor);

    void setPolylineStyle(long id, MFPolylineStyle style);

    void setPolylineVisible(long id, boolean visible);

    void setPolylineTouchable(long id, boolean touchable);

    void setPolygonPoints(long id, List<MFLocationCoordinate> points);

    /**
     * Each inner list is one hole, given as its own list of coordinates.
     */
    void setPolygonHoles(long id, List<List<MFLocationCoordinate>> holes);

    void setPolygonStrokeWidth(long id, float strokeWidth);

    void setPolygonStrokeColor(long id, int strokeColor);

    void setPolygonFillColor(long id, int fillColor);

    void setPolygonVisible(long id, boolean visible);

    void setPolygonTouchable(long id, boolean touchable);

    /**
     * The POI methods below are the ones MFPOI calls from its setters; setPOIColor receives the
     * POI's title color.
     */
    void setPOIPosition(long id, MFLocationCoordinate position);

    void setPOITitle(long id, String title);

    void setPOISubTitle(long id, String subtitle);

    void setPOIType(long id, String type);

    void setPOIColor(long id, int color);

    void setPOIIcon(long id, MFBitmapDescriptor icon);

    void setPOIVisible(long id, boolean visible);

    void setPOITouchable(long id, boolean touchable);

    /**
     * Two overloads set a building's model, one from a coordinate list and one from a string.
     */
    void setBuildingModel(long id, List<MFLocationCoordinate> buildingModel);

    void setBuildingModel(long id, String buildingModel);

    void setBuildingLocation(long id, MFLocationCoordinate location);

    void setBuildingHeight(long id, double height);

    void setBuildingTexture(long id, String textureResourceId);

    void setBuildingName(long id, String name);

    void setBuildingElevation(long id, float elevation);

    void setBuildingBearing(long id, double bearing);

    void setBuildingScale(long id, double scale);

    void setBuildingSelected(long id, boolean selected);

    void setBuildingVisible(long id, boolean visible);

    void setBuildingTouchable(long id, boolean touchable);

    /**
     * Both setTitle and setSnippet take only the id and carry no new value, unlike setPOITitle.
     */
    void setTitle(long id);

    void setSnippet(long id);

    void showInfoWindow(long id);

    void hideInfoWindow(long id);

    /**
     * The only query in the interface; every other method returns nothing.
     */
    boolean isInfoWindowShown(long id);

    void setZIndex(long id, float zIndex);

    void setRotation(long id, double rotation);

    void setWindowAnchor(long id, float anchorU, float anchorV);

    void removeAnnotation(long id);
}
