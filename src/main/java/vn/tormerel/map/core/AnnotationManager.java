/*
 * Keeps every annotation on the map in one id-keyed map in insertion order, with the one id whose
 * info window is shown and the click listeners the map hands in. Adding, removing, changing and
 * the info-window calls mark the native map dirty so a later frame redraws. A tap goes through
 * onTap, which orders the annotations top first, projects each to screen points, tests it by type
 * and calls only the first hit's listener.
 */
package vn.tormerel.map.core;

import android.graphics.Bitmap;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import vn.tormerel.map.annotations.Annotation;
import vn.tormerel.map.annotations.MFBitmapDescriptor;
import vn.tormerel.map.annotations.MFBuilding;
import vn.tormerel.map.annotations.MFCircle;
import vn.tormerel.map.annotations.MFMarker;
import vn.tormerel.map.annotations.MFPOI;
import vn.tormerel.map.annotations.MFPolygon;
import vn.tormerel.map.annotations.MFPolyline;
import vn.tormerel.types.MFLocationCoordinate;

/**
 * Holds the annotations on the map by id, and finds the one under a tap: the highest zIndex
 * first, and among equal ones the last added, as that is drawn on top.
 */
class AnnotationManager
{
    /** How far from a line, or from a point without an icon, a tap still hits it (dp). */
    private static final float TOUCH_TOLERANCE = 12f;

    /**
     * Used afresh on every tap, so hit areas follow the camera as it stands then.
     */
    private final MFProjection projection;
    private final MapNative mapNative;
    /**
     * Insertion order doubles as drawing order for onTap; an id put again replaces its annotation
     * but keeps its old place, and ids of every type share this map.
     */
    private final Map<Long, Annotation> annotations = new LinkedHashMap<>();
    /** Ids start at 1, so 0 means no info window is shown. */
    private long infoWindowAnnotationId = 0;

    private Map4D.OnMarkerClickListener onMarkerClickListener;
    private Map4D.OnMarkerDragListener onMarkerDragListener;
    private Map4D.OnMyLocationClickListener onMyLocationClickListener;
    private Map4D.OnPolylineClickListener onPolylineClickListener;
    private Map4D.OnPolygonClickListener onPolygonClickListener;
    private Map4D.OnCircleClickListener onCircleClickListener;
    private Map4D.OnUserBuildingClickListener onUserBuildingClickListener;
    private Map4D.OnUserPOIClickListener onUserPOIClickListener;
    private Map4D.OnInfoWindowClickListener onInfoWindowClickListener;
    private Map4D.InfoWindowAdapter infoWindowAdapter;

    AnnotationManager(MFProjection projection, MapNative mapNative)
    {
        this.projection = projection;
        this.mapNative = mapNative;
    }

    // ==============================================================
    // Adding and removing
    // ==============================================================
    void addMarker(MFMarker marker)
    {
        add(marker);
    }

    void addPolyline(MFPolyline polyline)
    {
        add(polyline);
    }

    void addPolygon(MFPolygon polygon)
    {
        add(polygon);
    }

    void addCircle(MFCircle circle)
    {
        add(circle);
    }

    void addPOI(MFPOI poi)
    {
        add(poi);
    }

    void addBuilding(MFBuilding building)
    {
        add(building);
    }

    private void add(Annotation annotation)
    {
        annotations.put(annotation.getId(), annotation);
        mapNative.setMapDirty();
    }

    void removeAnnotation(long id)
    {
        // An unknown id is harmless: nothing is removed and only the dirty flag is set.
        annotations.remove(id);
        // Keeps the info window from pointing at an annotation no longer held.
        if (infoWindowAnnotationId == id)
            infoWindowAnnotationId = 0;
        mapNative.setMapDirty();
    }

    void clear()
    {
        annotations.clear();
        infoWindowAnnotationId = 0;
        mapNative.setMapDirty();
    }

    /** An annotation changed how it looks: the next frame redraws it. */
    void onAnnotationChanged(long id)
    {
        // Ids no longer held are ignored, so setters on a removed annotation ask for no redraw.
        if (annotations.containsKey(id))
            mapNative.setMapDirty();
    }

    // ==============================================================
    // Info window
    // ==============================================================
    void showInfoWindow(long id)
    {
        // Only a held id can own the window; a call with another id moves the window there.
        if (annotations.containsKey(id))
        {
            infoWindowAnnotationId = id;
            mapNative.setMapDirty();
        }
    }

    void hideInfoWindow(long id)
    {
        if (infoWindowAnnotationId == id)
        {
            infoWindowAnnotationId = 0;
            mapNative.setMapDirty();
        }
    }

    boolean isInfoWindowShown(long id)
    {
        return infoWindowAnnotationId == id;
    }

    // ==============================================================
    // Taps
    // ==============================================================
    /**
     * Tells the click listener of the annotation under the point (dp from the view's top left).
     *
     * @return false when no annotation is there, so the tap belongs to the map.
     */
    boolean onTap(PointF point)
    {
        // Reversing insertion order puts the last added first, and the descending stable sort
        // keeps that order among equal zIndex values. Example: A, B, C added with zIndex 0, 1, 0
        // become C, B, A, then B, C, A.
        List<Annotation> topFirst = new ArrayList<>(annotations.values());
        Collections.reverse(topFirst);
        // A stable sort: equal zIndex keep the last added first.
        topFirst.sort(Comparator.comparingDouble((Annotation a) -> a.getZIndex()).reversed());
        for (Annotation annotation : topFirst)
        {
            // The first hit wins; annotations below it are neither tested nor told.
            if (isHit(annotation, point))
            {
                onClick(annotation);
                // True even when that type's listener is null, so the tap is still taken from the
                // map.
                return true;
            }
        }
        return false;
    }

    private boolean isHit(Annotation annotation, PointF point)
    {
        // Markers are tested on their icon rectangle with their own anchor.
        if (annotation instanceof MFMarker)
        {
            MFMarker marker = (MFMarker) annotation;
            return isOnIcon(point, marker.getPosition(), marker.getIcon(), marker.getAnchorU(), marker.getAnchorV());
        }
        if (annotation instanceof MFPOI)
        {
            MFPOI poi = (MFPOI) annotation;
            // POIs must be visible and touchable, and their icon is centred on the position; the
            // && stops before projecting when either flag is false.
            return poi.isVisible() && poi.isTouchable() && isOnIcon(point, poi.getPosition(), poi.getIcon(), 0.5f, 0.5f);
        }
        if (annotation instanceof MFPolyline)
        {
            MFPolyline polyline = (MFPolyline) annotation;
            // A line with fewer than two points has no segment and is never hit.
            List<PointF> line = toScreen(polyline.getPoints());
            for (int i = 1; i < line.size(); i++)
            {
                // Half the stroke width plus the tolerance on either side: width 4 gives 4 / 2 +
                // 12 = 14 dp from any segment.
                if (distanceToSegment(point, line.get(i - 1), line.get(i)) <= polyline.getWidth() / 2 + TOUCH_TOLERANCE)
                    return true;
            }
            return false;
        }
        if (annotation instanceof MFPolygon)
            return isInside(point, toScreen(((MFPolygon) annotation).getPoints()));
        if (annotation instanceof MFBuilding)
            return isInside(point, toScreen(((MFBuilding) annotation).getCoordinates()));
        if (annotation instanceof MFCircle)
        {
            MFCircle circle = (MFCircle) annotation;
            // Tested in map coordinates, not screen points: the tap is turned back into a
            // coordinate and its distance to the centre compared with the radius.
            return projection.fromScreen(point.x, point.y).distance(circle.getCenter()) <= circle.getRadius();
        }
        return false;
    }

    private void onClick(Annotation annotation)
    {
        // At most one listener is called; a hit whose type has no listener set calls none, as the
        // later instanceof tests fail for it.
        if (annotation instanceof MFMarker && onMarkerClickListener != null)
            onMarkerClickListener.onMarkerClick((MFMarker) annotation);
        else if (annotation instanceof MFPOI && onUserPOIClickListener != null)
            onUserPOIClickListener.onUserPOIClick((MFPOI) annotation);
        else if (annotation instanceof MFPolyline && onPolylineClickListener != null)
            onPolylineClickListener.onPolylineClick((MFPolyline) annotation);
        else if (annotation instanceof MFPolygon && onPolygonClickListener != null)
            onPolygonClickListener.onPolygonClick((MFPolygon) annotation);
        else if (annotation instanceof MFBuilding && onUserBuildingClickListener != null)
            onUserBuildingClickListener.onUserBuildingClick((MFBuilding) annotation);
        else if (annotation instanceof MFCircle && onCircleClickListener != null)
            onCircleClickListener.onCircleClick((MFCircle) annotation);
    }

    /** The icon sits with its anchor (fractions of its size) on the position; no icon: a small disc. */
    private boolean isOnIcon(PointF point, MFLocationCoordinate position, MFBitmapDescriptor icon, float anchorU, float anchorV)
    {
        PointF anchor = projection.toScreen(position);
        if (icon == null)
            return Math.hypot(point.x - anchor.x, point.y - anchor.y) <= TOUCH_TOLERANCE;
        Bitmap bitmap = icon.getBitmap();
        float density = MapContext.getDensity();
        // Bitmap sizes are pixels; dividing by density gives dp like the tap. Example: 96 px at
        // density 2 is 48 dp; anchorU 0.5 at x 100 gives left 76, hits from 76 to 124.
        float width = bitmap.getWidth() / density;
        float height = bitmap.getHeight() / density;
        float left = anchor.x - anchorU * width;
        float top = anchor.y - anchorV * height;
        return point.x >= left && point.x <= left + width && point.y >= top && point.y <= top + height;
    }

    private List<PointF> toScreen(List<MFLocationCoordinate> coordinates)
    {
        List<PointF> points = new ArrayList<>(coordinates.size());
        for (MFLocationCoordinate coordinate : coordinates)
            points.add(projection.toScreen(coordinate));
        return points;
    }

    /**
     * Distance from p to the closest point of segment ab: t is p's projection along ab as a
     * fraction, clamped to 0..1 to stay on the segment. Example: a (0,0), b (10,0), p (15,3): t =
     * 150 / 100 = 1.5, clamped to 1, distance hypot(5, 3) ≈ 5.83.
     */
    private static double distanceToSegment(PointF p, PointF a, PointF b)
    {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double lengthSquared = dx * dx + dy * dy;
        // A zero-length segment from a repeated point would divide by zero; t = 0 measures to a
        // instead.
        double t = lengthSquared == 0 ? 0 : ((p.x - a.x) * dx + (p.y - a.y) * dy) / lengthSquared;
        t = Math.max(0, Math.min(1, t));
        return Math.hypot(p.x - (a.x + t * dx), p.y - (a.y + t * dy));
    }

    /** Even-odd rule: a ray from the point crosses the outline an odd number of times. */
    private static boolean isInside(PointF p, List<PointF> polygon)
    {
        boolean inside = false;
        // j starts at the last vertex and then trails i by one, so the closing edge from the last
        // point back to the first is tested too.
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++)
        {
            PointF a = polygon.get(i);
            PointF b = polygon.get(j);
            // The first test keeps edges whose ends lie on opposite sides of p's horizontal line,
            // which also rules out b.y == a.y before the division; the second asks whether the
            // crossing lies right of p. Example: square (0,0), (10,0), (10,10), (0,10) and p
            // (5,5): crossings at x 0 and 10, only 10 is right of 5, one flip, inside.
            if ((a.y > p.y) != (b.y > p.y) && p.x < (b.x - a.x) * (p.y - a.y) / (b.y - a.y) + a.x)
                inside = !inside;
        }
        return inside;
    }

    // ==============================================================
    // Listeners
    // ==============================================================
    void setOnMarkerClickListener(Map4D.OnMarkerClickListener listener)
    {
        onMarkerClickListener = listener;
    }

    void setOnMarkerDragListener(Map4D.OnMarkerDragListener listener)
    {
        onMarkerDragListener = listener;
    }

    void setOnMyLocationClickListener(Map4D.OnMyLocationClickListener listener)
    {
        onMyLocationClickListener = listener;
    }

    void setOnPolylineClickListener(Map4D.OnPolylineClickListener listener)
    {
        onPolylineClickListener = listener;
    }

    void setOnPolygonClickListener(Map4D.OnPolygonClickListener listener)
    {
        onPolygonClickListener = listener;
    }

    void setOnCircleClickListener(Map4D.OnCircleClickListener listener)
    {
        onCircleClickListener = listener;
    }

    void setOnUserBuildingClickListener(Map4D.OnUserBuildingClickListener listener)
    {
        onUserBuildingClickListener = listener;
    }

    void setOnUserPOIClickListener(Map4D.OnUserPOIClickListener listener)
    {
        onUserPOIClickListener = listener;
    }

    void setOnInfoWindowClickListener(Map4D.OnInfoWindowClickListener listener)
    {
        onInfoWindowClickListener = listener;
    }

    void setInfoWindowAdapter(Map4D.InfoWindowAdapter adapter)
    {
        infoWindowAdapter = adapter;
    }
}
