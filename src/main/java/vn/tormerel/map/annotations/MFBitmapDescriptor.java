package vn.tormerel.map.annotations;

import android.graphics.Bitmap;

/**
 * An icon image for markers and POIs, made by MFBitmapDescriptorFactory.
 */
public final class MFBitmapDescriptor {
    private final Bitmap bitmap;

    MFBitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }
}
