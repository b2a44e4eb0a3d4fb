/*
 * Drives the native map engine from a GLSurfaceView render thread. The constructor sets the view
 * up for an OpenGL ES 2 context with fixed buffer sizes and on-demand rendering, then installs
 * itself as the renderer. On the first surface creation it reads an access key from the app
 * manifest metadata and starts the native engine once. After that, each resize and frame goes to
 * native code with the application pointer taken from MapNative.
 */
package vn.tormerel.map.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import vn.tormerel.map.exceptions.AccessKeyNotFoundException;

class MapRenderer implements GLSurfaceView.Renderer
{
    private interface MapModes
    {
        String PRODUCTION = "production";
        String DEVELOPMENT = "development";
    }

    // ===============================================================
    // GLSurfaceView Params
    // ===============================================================
    private static final int redSize = 8;
    /**
     * The EGL buffer sizes passed to EGLConfigChooser: alpha 0 asks for an opaque surface, and the
     * depth and stencil bits follow.
     */
    private static final int greenSize = 8;
    private static final int blueSize = 8;
    private static final int alphaSize = 0;
    private static final int depthSize = 16;
    private static final int stencilSize = 8;

    private final MapNative mapNative;
    /**
     * Read once from MapNative; every JNI call passes it so the native side works on the same
     * application instance.
     */
    private final long androidApplicationPointer;
    /**
     * Keeps nativeInit to one run even if onSurfaceCreated fires again after the EGL context is
     * recreated.
     */
    private boolean mapInitialized = false;
    /**
     * Held weakly so the renderer does not keep the view alive; once the view is collected,
     * onSurfaceCreated and queueEvent do nothing.
     */
    private WeakReference<GLSurfaceView> glSurfaceViewWeakReference;

    /**
     * Seeded at construction, so the first frame's delta also covers the time before rendering
     * began.
     */
    private long lastTime = System.currentTimeMillis();

    public MapRenderer(GLSurfaceView view, MapNative mapNative)
    {
        this.androidApplicationPointer = mapNative.getAndroidApplicationPointer();
        this.mapNative = mapNative;

        view.setEGLContextClientVersion(2);
        view.setPreserveEGLContextOnPause(true);
        view.setEGLConfigChooser(new EGLConfigChooser(redSize, greenSize, blueSize, alphaSize, depthSize, stencilSize));
        view.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        view.setRenderer(this);
        // onDrawFrame runs only when a render is requested, not continuously.
        view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        glSurfaceViewWeakReference = new WeakReference<>(view);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig)
    {
        GLSurfaceView view = glSurfaceViewWeakReference.get();
        float density = MapContext.getDensity();
        if (view != null && !mapInitialized)
        {
            try
            {
                Context context = MapContext.getContext();
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = ai.metaData;
                String accessKey = null;
                if (bundle != null)
                    accessKey = bundle.getString("vn.tormerel.map.ACCESS_KEY");

                // A missing metadata bundle, a missing key or an empty key all throw, so the
                // native engine never starts without a key.
                if (accessKey == null || accessKey.isEmpty()) throw new AccessKeyNotFoundException();
                // The initial 1x1 window size is a placeholder; the real size arrives through
                // onSurfaceChanged and nativeResize.
                nativeInit(androidApplicationPointer, 1, 1, density, accessKey, context.getPackageName(), "1.6.0", "AndroidApps", "map4d-map", getMapMode());
                mapInitialized = true;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                throw new AccessKeyNotFoundException();
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        gl.glViewport(0, 0, width, height);
        nativeResize(androidApplicationPointer, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl)
    {
        long start = System.currentTimeMillis();

        // Calculate time between frames
        double deltaTime = start - lastTime;
        // The delta is in milliseconds and is passed as a double to nativeUpdate.
        lastTime = start;

        nativeUpdate(androidApplicationPointer, deltaTime);
        nativeRender(androidApplicationPointer);

        double renderTime = System.currentTimeMillis() - start;
        // Cap the frame rate to about 15 fps when the map is not dirty
        if(renderTime < MapConstants.FRAME_PERIOD_MS && !mapNative.isMapDirty())
        {
            try
            {
                Thread.sleep((long) (MapConstants.FRAME_PERIOD_MS - renderTime));
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    public void queueEvent(Runnable runnable)
    {
        // Runs the task on the GL thread; it is dropped if the view is gone.
        GLSurfaceView view = glSurfaceViewWeakReference.get();
        if(view != null) view.queueEvent(runnable);
    }

    public boolean isMapInitialized()
    {
        return this.mapInitialized;
    }

    private String getMapMode()
    {
        // Production mode applies only when the installer is one of the two listed package names;
        // a null installer, as for sideloaded builds, counts as development.
        boolean isInProductionStage = checkInstallerPackageName(MapContext.getContext());
        return isInProductionStage ? MapModes.PRODUCTION : MapModes.DEVELOPMENT;
    }

    private boolean checkInstallerPackageName(Context context)
    {
        List<String> validInstallers  = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));

        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());

        return installer != null && validInstallers.contains(installer);
    }

    // ===============================================================
    // JNI methods
    // ===============================================================
    private synchronized native void nativeInit(long androidApp, int windowWidth, int windowHeight, float pixelRatio, @NonNull String accessKey, @NonNull String packageName, @NonNull String sdkVersion, @NonNull String platform, @NonNull String sdkName, @NonNull String mapMode);
    /**
     * Like nativeInit, these are synchronized on this renderer, so resize, update and render never
     * overlap.
     */
    private synchronized native void nativeResize(long androidApp, int windowWidth, int windowHeight);
    private synchronized native void nativeUpdate(long androidApp, double dt);
    private synchronized native void nativeRender(long androidApp);
}
