package vn.tormerel.map.core;

import android.content.Context;

/**
 * The application context and screen density, set by the first MFMapView and read where no view
 * is at hand (the renderer, bitmap descriptors, animateCamera).
 */
public final class MapContext
{
    private static Context context;
    private static float density = 1f;

    private MapContext() {}

    static void init(Context viewContext)
    {
        context = viewContext.getApplicationContext();
        density = context.getResources().getDisplayMetrics().density;
    }

    public static Context getContext()
    {
        return context;
    }

    public static float getDensity()
    {
        return density;
    }
}
