/*
 * Builds the map's objects at construction: one MapNative shared by the renderer, projection,
 * annotations, gestures and Map4D, and a GLSurfaceView added as a child. Touches go to
 * GesturesManager and size changes go to MapNative. Saved state is a Bundle holding the superclass
 * state plus whatever Map4D writes. getMapAsync defers its callback through a main-looper Handler.
 * onDestroy cancels pending callbacks, stops location updates and clears the map.
 */
package vn.tormerel.map.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * The map's view: a GLSurfaceView drawn by MapRenderer, with the Map4D controller over the native
 * map, its annotations, overlays, gestures and location layer. The map is ready once the view is
 * created; the first frame is not awaited.
 */
public class MFMapView extends FrameLayout
{
    /**
     * Bundle key under which the FrameLayout's own state is nested.
     */
    private static final String STATE_SUPER = "map4d_superState";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MapNative mapNative;
    private GLSurfaceView glSurfaceView;
    private MyLocationLayerDelegate myLocationLayerDelegate;
    private GesturesManager gesturesManager;
    private Map4D map4D;
    /**
     * Set by onDestroy and checked inside callbacks posted by getMapAsync.
     */
    private boolean destroyed = false;

    public MFMapView(Context context)
    {
        super(context);
        initialize(context);
    }

    public MFMapView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize(context);
    }

    private void initialize(Context context)
    {
        // Sets the shared application context and density first, before the objects below are
        // built.
        MapContext.init(context);
        mapNative = new MapNative();
        glSurfaceView = new GLSurfaceView(context);
        new MapRenderer(glSurfaceView, mapNative);
        addView(glSurfaceView);

        MFUiSettings uiSettings = new MFUiSettings();
        MFProjection projection = new MFProjection(mapNative);
        AnnotationManager annotationManager = new AnnotationManager(projection, mapNative);
        myLocationLayerDelegate = new MyLocationLayerDelegate(context);
        // GesturesManager and Map4D get the same projection, annotation manager and MapNative, so
        // taps and API calls see one camera and one set of annotations.
        gesturesManager = new GesturesManager(context, uiSettings, projection, annotationManager, mapNative);
        map4D = new Map4D(uiSettings, projection, annotationManager, new LayerOverlayManager(mapNative),
                myLocationLayerDelegate, mapNative, gesturesManager);
    }

    /** Calls back on the main thread with the map, unless the view is destroyed first. */
    public void getMapAsync(final OnMapReadyCallback callback)
    {
        // The callback is always posted, even from the main thread, so it never runs inside
        // getMapAsync itself.
        mainHandler.post(() -> {
            if (!destroyed)
                callback.onMapReady(map4D);
        });
    }

    public void onDestroy()
    {
        destroyed = true;
        // Drops every pending message on this handler, including getMapAsync callbacks not yet
        // run.
        mainHandler.removeCallbacksAndMessages(null);
        myLocationLayerDelegate.setMyLocationEnabled(false);
        map4D.clear();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
    {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The size is in view pixels, and readers such as panBy and the projection divide it by
        // density.
        mapNative.setScreenSize(width, height);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Always consumes the touch, since GesturesManager.onTouchEvent returns true.
        return gesturesManager.onTouchEvent(event);
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        Bundle state = new Bundle();
        state.putParcelable(STATE_SUPER, super.onSaveInstanceState());
        // Marks the Bundle as this view's own, so restore can tell it apart from other
        // Parcelables.
        state.putBoolean(MapConstants.STATE_HAS_SAVED_STATE, true);
        map4D.onSaveInstanceState(state);
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        if (state instanceof Bundle && ((Bundle) state).getBoolean(MapConstants.STATE_HAS_SAVED_STATE))
        {
            Bundle bundle = (Bundle) state;
            // The camera position is a class of this library, not of the framework.
            bundle.setClassLoader(getClass().getClassLoader());
            // The superclass state is restored first, and then Map4D reads its own entries from
            // the same Bundle.
            super.onRestoreInstanceState(bundle.getParcelable(STATE_SUPER));
            map4D.onRestoreInstanceState(bundle);
            return;
        }
        // Any other state goes to the superclass unchanged.
        super.onRestoreInstanceState(state);
    }
}
