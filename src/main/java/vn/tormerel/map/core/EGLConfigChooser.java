/*
 * Answers GLSurfaceView's config request with two eglChooseConfig calls, the first to count
 * matches and the second to fetch them. It then looks through them for one whose colour and alpha
 * sizes equal the requested ones. The sizes given to the constructor only take part in the request
 * and that search; nothing else changes them.
 */
package vn.tormerel.map.core;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks an OpenGL ES 2.0 config with at least the given depth and stencil sizes, preferring one
 * whose colour channels match the given sizes exactly.
 */
class EGLConfigChooser implements GLSurfaceView.EGLConfigChooser
{
    /**
     * EGL_RENDERABLE_TYPE bit for OpenGL ES 2.0, which EGL10 has no constant for.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;

    private final int redSize;
    private final int greenSize;
    private final int blueSize;
    private final int alphaSize;
    private final int depthSize;
    private final int stencilSize;

    EGLConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize)
    {
        this.redSize = redSize;
        this.greenSize = greenSize;
        this.blueSize = blueSize;
        this.alphaSize = alphaSize;
        this.depthSize = depthSize;
        this.stencilSize = stencilSize;
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
    {
        // EGL reads these sizes as minimums, so 4 bits per colour admits both 565 and 8888
        // configs. Alpha is left out here and only compared in the loop below.
        int[] attributes = {
                EGL10.EGL_RED_SIZE, 4,
                EGL10.EGL_GREEN_SIZE, 4,
                EGL10.EGL_BLUE_SIZE, 4,
                EGL10.EGL_DEPTH_SIZE, depthSize,
                EGL10.EGL_STENCIL_SIZE, stencilSize,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };
        int[] count = new int[1];
        // With a null array this call only writes the number of matching configs into count[0].
        egl.eglChooseConfig(display, attributes, null, 0, count);
        if (count[0] <= 0)
            throw new IllegalArgumentException("No OpenGL ES 2.0 config with depth " + depthSize + " and stencil " + stencilSize);
        EGLConfig[] configs = new EGLConfig[count[0]];
        // The second call fills the array sized from the first count.
        egl.eglChooseConfig(display, attributes, configs, count[0], count);

        // The first config, in EGL's order, with exactly the requested red, green, blue and alpha
        // wins. Depth and stencil are not compared again.
        for (EGLConfig config : configs)
        {
            if (attribute(egl, display, config, EGL10.EGL_RED_SIZE) == redSize
                    && attribute(egl, display, config, EGL10.EGL_GREEN_SIZE) == greenSize
                    && attribute(egl, display, config, EGL10.EGL_BLUE_SIZE) == blueSize
                    && attribute(egl, display, config, EGL10.EGL_ALPHA_SIZE) == alphaSize)
                return config;
        }
        // With no exact colour match this falls back to EGL's first candidate, which still meets
        // the minimums in the request.
        return configs[0];
    }

    private static int attribute(EGL10 egl, EGLDisplay display, EGLConfig config, int name)
    {
        int[] value = new int[1];
        // A failed query reads as 0, so it matches only when a requested size is 0.
        return egl.eglGetConfigAttrib(display, config, name, value) ? value[0] : 0;
    }
}
