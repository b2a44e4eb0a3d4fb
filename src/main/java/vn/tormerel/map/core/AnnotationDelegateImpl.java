/*
 * Adapts the per-property AnnotationDelegate interface to AnnotationManager by id. Every property
 * setter drops its value arguments and calls onAnnotationChanged, which asks for a redraw only
 * while the id is still held, so the new value must already be stored in the annotation before the
 * call, as MFMarker's setters do. Info-window calls and removeAnnotation change the manager's own
 * state instead, and isInfoWindowShown is the only method returning a value.
 */
package vn.tormerel.map.core;

import java.util.List;

import vn.tormerel.map.annotations.AnnotationDelegate;
import vn.tormerel.map.annotations.MFBitmapDescriptor;
import vn.tormerel.types.MFLocationCoordinate;

/**
 * Carries annotation changes to the manager. Annotations keep their own values, so a property
 * change only has the map redrawn; removal and the info window are the manager's state.
 */
class AnnotationDelegateImpl implements AnnotationDelegate
{
    /**
     * Final and set once; calls from every annotation type go to this one manager.
     */
    private final AnnotationManager annotationManager;

    AnnotationDelegateImpl(AnnotationManager annotationManager)
    {
        this.annotationManager = annotationManager;
    }

    @Override
    public void setMarkerIcon(long id, MFBitmapDescriptor icon)
    {
        // The icon argument is not read: MFMarker.setIcon stores the icon first and the marker
        // keeps it. For example, a removed marker with id 7 sends setMarkerIcon(7, icon),
        // containsKey(7) is false and nothing is redrawn.
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setMarkerAnchor(long id, float anchorU, float anchorV)
    {
        // The anchor values are dropped too; AnnotationManager's hit test reads getAnchorU and
        // getAnchorV from the marker at each tap.
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setMarkerPosition(long id, MFLocationCoordinate position)
    {
        // Called by MFMarker.setPosition; the next tap projects the marker's stored position
        // afresh, so no cached screen point needs updating.
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setMarkerVisible(long id, boolean visible)
    {
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setMarkerTouchable(long id, boolean touchable)
    {
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setMarkerElevation(long id, double elevation)
    {
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setCircleCenter(long id, MFLocationCoordinate center)
    {
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setCircleRadius(long id, double radius)
    {
        // Only a redraw: the circle hit test compares the tapped coordinate's distance with the
        // circle's getRadius at tap time.
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setCircleStrokeColor(long id, int strokeColor)
    {
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setCircleFillColor(long id, int fillColor)
    {
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setCircleStrokeWidth(long id, float strokeWidth)
    {
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setCircleVisible(long id, boolean visible)
    {
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setCircleTouchable(long id, boolean touchable)
    {
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setPolylinePath(long id, List<MFLocationCoordinate> path)
    {
        // The path list is neither read nor kept, so later edits to it by the caller change
        // nothing here; the line's own getPoints list is what taps project.
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setPolylineStrokeWidth(long id, float strokeWidth)
    {
        // The tap tolerance comes from the polyline's own getWidth, not from this argument.
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setPolylineStrokeColor(long id, int strokeColor)
    {
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setPolylineStyle(long id, MFPolylineStyle style)
    {
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setPolylineVisible(long id, boolean visible)
    {
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setPolylineTouchable(long id, boolean touchable)
    {
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setPolygonPoints(long id, List<MFLocationCoordinate> points)
    {
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setPolygonHoles(long id, List<List<MFLocationCoordinate>> holes)
    {
        // Holes are not passed on; the tap test for a polygon uses only its outline points with
        // the even-odd rule.
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setPolygonStrokeWidth(long id, float strokeWidth)
    {
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setPolygonStrokeColor(long id, int strokeColor)
    {
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setPolygonFillColor(long id, int fillColor)
    {
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setPolygonVisible(long id, boolean visible)
    {
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setPolygonTouchable(long id, boolean touchable)
    {
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setPOIPosition(long id, MFLocationCoordinate position)
    {
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setPOITitle(long id, String title)
    {
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setPOISubTitle(long id, String subtitle)
    {
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setPOIType(long id, String type)
    {
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setPOIColor(long id, int color)
    {
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setPOIIcon(long id, MFBitmapDescriptor icon)
    {
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setPOIVisible(long id, boolean visible)
    {
        // The POI's own isVisible and isTouchable are what AnnotationManager checks on a tap, so
        // these calls change hit results only through values the POI already holds.
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setPOITouchable(long id, boolean touchable)
    {
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setBuildingModel(long id, List<MFLocationCoordinate> buildingModel)
    {
        // Both setBuildingModel overloads end in the same redraw request; taps on a building use
        // MFBuilding.getCoordinates as its outline.
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setBuildingModel(long id, String buildingModel)
    {
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setBuildingLocation(long id, MFLocationCoordinate location)
    {
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setBuildingHeight(long id, double height)
    {
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setBuildingTexture(long id, String textureResourceId)
    {
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setBuildingName(long id, String name)
    {
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setBuildingElevation(long id, float elevation)
    {
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setBuildingBearing(long id, double bearing)
    {
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setBuildingScale(long id, double scale)
    {
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setBuildingSelected(long id, boolean selected)
    {
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setBuildingVisible(long id, boolean visible)
    {
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setBuildingTouchable(long id, boolean touchable)
    {
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setTitle(long id)
    {
        // Takes only the id, as the title itself stays in the annotation.
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setSnippet(long id)
    {
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void showInfoWindow(long id)
    {
        // One window at a time: the manager keeps a single id, so showing another annotation's
        // window replaces this one, and an id it doesn't hold is ignored.
        annotationManager.showInfoWindow(id);
    }

    @Override
    public void hideInfoWindow(long id)
    {
        // Does nothing unless this id is the one shown, so hiding one annotation never closes
        // another's window.
        annotationManager.hideInfoWindow(id);
    }

    @Override
    public boolean isInfoWindowShown(long id)
    {
        // True only for the id last shown and not since hidden or removed.
        return annotationManager.isInfoWindowShown(id);
    }

    @Override
    public void setZIndex(long id, float zIndex)
    {
        // No re-insert is needed: onTap sorts by getZIndex at every tap, so a changed zIndex
        // orders the next tap's hit test.
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setRotation(long id, double rotation)
    {
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void setWindowAnchor(long id, float anchorU, float anchorV)
    {
        annotationManager.onAnnotationChanged(id);
    }

    @Override
    public void removeAnnotation(long id)
    {
        // Removes the annotation from the manager, closes its info window if it had one and marks
        // the map dirty; an unknown id only marks it dirty.
        annotationManager.removeAnnotation(id);
    }
}
