package vn.tormerel.map.core;

import android.graphics.PointF;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import vn.tormerel.types.MFLocationCoordinate;

/** The renderer with map data for a test: the seed's building o1 lies under every point. */
@Implements(value = MapNative.class, isInAndroidSdk = false)
public class ShadowMapNative
{
    @Implementation
    protected MapNative.Feature getFeatureAt(PointF point)
    {
        return new MapNative.Feature(true, "o1", "Tràng Tiền Plaza", new MFLocationCoordinate(21.0247, 105.8553));
    }
}
