/*
 * MFMapView passes every touch to onTouchEvent, which feeds the same event to the scale detector,
 * the two-finger rotate/tilt tracker and the general gesture detector, in that order. Each moving
 * handler reads the camera from MapNative, builds a changed MFCameraPosition and sends it through
 * moveTo. moveTo announces a gesture-driven move start once per touch sequence. State shared
 * across events is the cameraMoveStarted flag, reset at each first finger down, and the previous
 * two-finger angle and midpoint height. Screen points are turned from view pixels into
 * density-independent pixels before reaching the projection or the annotations.
 */
package vn.tormerel.map.core;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import vn.tormerel.map.camera.MFCameraPosition;

/**
 * Turns touches on the map view into camera moves, as far as MFUiSettings allows: one-finger drag
 * pans, pinch and double tap zoom, two fingers turning rotate and two fingers moving up or down
 * tilt. A single tap goes to the annotation under it, else to the base map's place or building
 * under it, else to the map click listener.
 */
class GesturesManager implements Map4D.OnGesturesManagerInteractionListener
{
    private final MFUiSettings uiSettings;
    private final MFProjection projection;
    private final AnnotationManager annotationManager;
    private final MapNative mapNative;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;

    /**
     * The three click listeners may be null, and a null building or POI listener lets the tap fall
     * through to the map click listener.
     */
    private Map4D.OnMapClickListener onMapClickListener;
    /** Taps on the map's own buildings and places, found under the tap by the renderer. */
    private Map4D.OnBuildingClickListener onBuildingClickListener;
    private Map4D.OnPOIClickListener onPOIClickListener;

    /**
     * True once onCameraMoveStarted has been sent for the current touch sequence.
     */
    private boolean cameraMoveStarted = false;
    /**
     * Angle in degrees and midpoint y in view pixels of the last two-finger move. NaN means there
     * is no earlier sample, so the next move only records.
     */
    private float lastAngle = Float.NaN;
    private float lastFocusY = Float.NaN;

    GesturesManager(Context context, MFUiSettings uiSettings, MFProjection projection,
                    AnnotationManager annotationManager, MapNative mapNative)
    {
        this.uiSettings = uiSettings;
        this.projection = projection;
        this.annotationManager = annotationManager;
        this.mapNative = mapNative;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(@NonNull MotionEvent e)
            {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(@NonNull MotionEvent e)
            {
                // Reported only after the double-tap timeout passes, so a double tap does not also
                // count as a single tap.
                onTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onDoubleTap(@NonNull MotionEvent e)
            {
                if (uiSettings.isZoomGesturesEnabled())
                    zoomBy(1);
                return true;
            }

            @Override
            public boolean onScroll(@Nullable MotionEvent e1, @NonNull MotionEvent e2, float distanceX, float distanceY)
            {
                // Only a one-finger drag pans, leaving two-finger moves to pinch, rotate and tilt.
                // distanceX/Y are the previous position minus the current one, so the map follows
                // the finger.
                if (uiSettings.isScrollGesturesEnabled() && e2.getPointerCount() == 1)
                    panBy(distanceX, distanceY);
                return true;
            }
        });
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
            @Override
            public boolean onScale(@NonNull ScaleGestureDetector detector)
            {
                if (uiSettings.isZoomGesturesEnabled())
                    zoomBy(Math.log(detector.getScaleFactor()) / Math.log(2));
                return true;
            }
        });
    }

    boolean onTouchEvent(MotionEvent event)
    {
        // A new touch sequence may announce a new camera move start.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
            cameraMoveStarted = false;
        scaleGestureDetector.onTouchEvent(event);
        rotateAndTilt(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    void onTap(float x, float y)
    {
        // Taps arrive in view pixels, while annotations, features and the projection take
        // density-independent pixels. For example, x 300 at density 2 becomes 150.
        float density = MapContext.getDensity();
        PointF point = new PointF(x / density, y / density);
        // An annotation that handles the tap ends it here, and the base map and listeners are not
        // asked.
        if (annotationManager.onTap(point))
            return;
        // Then the base map's own place or building under the point, as the renderer has it
        MapNative.Feature feature = mapNative.getFeatureAt(point);
        // The building flag picks the building or POI listener. If that listener is unset, the tap
        // goes to the map click listener with the coordinate under the point.
        if (feature != null && feature.building && onBuildingClickListener != null)
            onBuildingClickListener.onBuildingClick(feature.id, feature.name, feature.coordinate);
        else if (feature != null && !feature.building && onPOIClickListener != null)
            onPOIClickListener.onPOIClick(feature.id, feature.name, feature.coordinate);
        else if (onMapClickListener != null)
            onMapClickListener.onMapClick(projection.fromScreen(point.x, point.y));
    }

    /** Two fingers: the turn of the line between them rotates, their common vertical move tilts. */
    private void rotateAndTilt(MotionEvent event)
    {
        // Any event other than a two-finger move ends the gesture, so lifting or adding a finger
        // restarts the deltas instead of jumping.
        if (event.getPointerCount() != 2 || event.getActionMasked() != MotionEvent.ACTION_MOVE)
        {
            lastAngle = Float.NaN;
            lastFocusY = Float.NaN;
            return;
        }
        // This is the angle of the line from finger 0 to finger 1, with screen y growing downward,
        // so a clockwise turn raises it.
        float angle = (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
        float focusY = (event.getY(0) + event.getY(1)) / 2;
        // The first move of a gesture only records its angle and height.
        if (!Float.isNaN(lastAngle))
        {
            MFCameraPosition camera = mapNative.getCameraPosition();
            // For example, bearing 10 with the fingers turning 30 degrees clockwise gives ((10 -
            // 30) % 360 + 360) % 360 = 340. The second modulo is needed because Java's % keeps the
            // sign.
            double bearing = camera.getBearing();
            double tilt = camera.getTilt();
            // Fingers turning clockwise turn the map clockwise, which lowers the bearing.
            if (uiSettings.isRotateGesturesEnabled())
                bearing = ((bearing - (angle - lastAngle)) % 360 + 360) % 360;
            // Moving up tilts towards the horizon.
            if (uiSettings.isTiltGesturesEnabled())
                tilt -= (focusY - lastFocusY) * MapConstants.SHOVE_PIXEL_CHANGE_FACTOR;
            // The camera moves only when something changed, so with rotate and tilt both off no
            // move start is announced.
            if (bearing != camera.getBearing() || tilt != camera.getTilt())
                moveTo(new MFCameraPosition.Builder(camera).bearing(bearing).tilt(tilt).build());
        }
        // Stored after every two-finger move, so each step applies only the change since the last
        // one.
        lastAngle = angle;
        lastFocusY = focusY;
    }

    /** Moves the centre by a distance in view pixels. */
    private void panBy(float distanceX, float distanceY)
    {
        // The new centre is the screen point the drag distance away from the middle. For example,
        // a 1080x1920 view at density 3 dragged by (30, 0) centres on (190, 320).
        float density = MapContext.getDensity();
        Point size = mapNative.getScreenSize();
        float x = (size.x / 2f + distanceX) / density;
        float y = (size.y / 2f + distanceY) / density;
        moveTo(new MFCameraPosition.Builder(mapNative.getCameraPosition()).target(projection.fromScreen(x, y)).build());
    }

    private void zoomBy(double levels)
    {
        MFCameraPosition camera = mapNative.getCameraPosition();
        // Only the zoom changes, so a pinch zooms about the view centre rather than between the
        // fingers.
        moveTo(new MFCameraPosition.Builder(camera).zoom(camera.getZoom() + levels).build());
    }

    private void moveTo(MFCameraPosition position)
    {
        // Sends REASON_GESTURE before the first move of a touch sequence, however many moves
        // follow.
        if (!cameraMoveStarted)
        {
            cameraMoveStarted = true;
            mapNative.onCameraMoveStarted(Map4D.OnCameraMoveStartedListener.REASON_GESTURE);
        }
        mapNative.moveTo(position);
    }

    @Override
    public void onSetMapClickListener(@Nullable Map4D.OnMapClickListener listener)
    {
        onMapClickListener = listener;
    }

    @Override
    public void setOnBuildingClickListener(Map4D.OnBuildingClickListener clickListener)
    {
        onBuildingClickListener = clickListener;
    }

    @Override
    public void setOnPOIClickListener(Map4D.OnPOIClickListener clickListener)
    {
        onPOIClickListener = clickListener;
    }
}
