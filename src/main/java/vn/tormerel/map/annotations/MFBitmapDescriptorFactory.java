package vn.tormerel.map.annotations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import vn.tormerel.map.core.MapContext;

public final class MFBitmapDescriptorFactory {

    private MFBitmapDescriptorFactory() {
    }

    /** Draws the resource (bitmap or vector) at its intrinsic size. Needs a map view created first. */
    public static MFBitmapDescriptor fromResource(@DrawableRes int resourceId) {
        Drawable drawable = ContextCompat.getDrawable(MapContext.getContext(), resourceId);
        Bitmap bitmap = createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return new MFBitmapDescriptor(bitmap);
    }

    /** Measures the view at its wanted size, lays it out and draws it into a bitmap. */
    public static MFBitmapDescriptor fromView(View view) {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight());
        view.draw(new Canvas(bitmap));
        return new MFBitmapDescriptor(bitmap);
    }

    // An empty drawable or view still gives a 1 by 1 bitmap, as a bitmap can't be 0 wide.
    private static Bitmap createBitmap(int width, int height) {
        return Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
    }
}
