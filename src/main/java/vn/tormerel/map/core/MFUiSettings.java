/*
 * Four flags that GesturesManager reads on every gesture event, so a change takes effect on the
 * next touch, even mid-gesture.
 */
package vn.tormerel.map.core;

/**
 * Which touch gestures move the map. All are on at first. Taps reach listeners either way.
 */
public final class MFUiSettings
{
    private boolean scrollGesturesEnabled = true;
    private boolean zoomGesturesEnabled = true;
    private boolean rotateGesturesEnabled = true;
    private boolean tiltGesturesEnabled = true;

    /**
     * Package-private, so only this package creates an instance. MFMapView makes one and shares it
     * with GesturesManager and Map4D.
     */
    MFUiSettings() {}

    public boolean isScrollGesturesEnabled()
    {
        return scrollGesturesEnabled;
    }

    public void setScrollGesturesEnabled(boolean enable)
    {
        scrollGesturesEnabled = enable;
    }

    public boolean isZoomGesturesEnabled()
    {
        return zoomGesturesEnabled;
    }

    public void setZoomGesturesEnabled(boolean enable)
    {
        zoomGesturesEnabled = enable;
    }

    public boolean isRotateGesturesEnabled()
    {
        return rotateGesturesEnabled;
    }

    public void setRotateGesturesEnabled(boolean enable)
    {
        rotateGesturesEnabled = enable;
    }

    public boolean isTiltGesturesEnabled()
    {
        return tiltGesturesEnabled;
    }

    public void setTiltGesturesEnabled(boolean enable)
    {
        tiltGesturesEnabled = enable;
    }

    /**
     * Sets all four flags together, and each can still be changed on its own afterwards.
     */
    public void setAllGesturesEnabled(boolean enable)
    {
        scrollGesturesEnabled = enable;
        zoomGesturesEnabled = enable;
        rotateGesturesEnabled = enable;
        tiltGesturesEnabled = enable;
    }
}
