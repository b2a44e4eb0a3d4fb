/*
 * Immutable camera value that can be built, copied and sent through a Parcel. Instances come only
 * from the nested Builder or from CREATOR, and MFCameraUpdate starts a Builder from the map's
 * current camera and replaces only the values it holds. The parcel layout is five doubles written
 * and read in one fixed order: latitude, longitude, zoom, tilt, bearing.
 */
package vn.tormerel.map.camera;

import android.os.Parcel;
import android.os.Parcelable;

import vn.tormerel.types.MFLocationCoordinate;

/**
 * An immutable camera: the coordinate at the centre of the view, the zoom level, the tilt in
 * degrees from the vertical and the bearing in degrees clockwise from north.
 */
public final class MFCameraPosition implements Parcelable {
    private final MFLocationCoordinate target;
    private final double zoom;
    private final double tilt;
    private final double bearing;

    /**
     * Private, so a position is made only through Builder.build or CREATOR.
     */
    private MFCameraPosition(MFLocationCoordinate target, double zoom, double tilt, double bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    public MFLocationCoordinate getTarget() {
        return this.target;
    }

    public double getZoom() {
        return this.zoom;
    }

    public double getTilt() {
        return this.tilt;
    }

    public double getBearing() {
        return this.bearing;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeToParcel and createFromParcel must keep the same order; a field added to one has to
        // go in the same place in the other.
        dest.writeDouble(target.getLatitude());
        dest.writeDouble(target.getLongitude());
        dest.writeDouble(zoom);
        dest.writeDouble(tilt);
        dest.writeDouble(bearing);
    }

    public static final Creator<MFCameraPosition> CREATOR = new Creator<MFCameraPosition>() {
        @Override
        public MFCameraPosition createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first double read, the latitude
            // written first, becomes the coordinate's first argument.
            MFLocationCoordinate target = new MFLocationCoordinate(in.readDouble(), in.readDouble());
            // The same left-to-right rule hands zoom, tilt and bearing to the constructor in the
            // order they were written.
            return new MFCameraPosition(target, in.readDouble(), in.readDouble(), in.readDouble());
        }

        @Override
        public MFCameraPosition[] newArray(int size) {
            return new MFCameraPosition[size];
        }
    };

    /**
     * Starts from target (0,0), zoom 0, tilt 0 and bearing 0, or from the values of a given
     * position.
     */
    public static final class Builder {
        private MFLocationCoordinate target = new MFLocationCoordinate(0, 0);
        private double zoom;
        private double tilt;
        private double bearing;

        public Builder() {
        }

        /**
         * Copies all four values, so build() without setters gives an equal camera, which lets
         * MFCameraUpdate change only the values it holds.
         */
        public Builder(MFCameraPosition position) {
            this.target = position.target;
            this.zoom = position.zoom;
            this.tilt = position.tilt;
            this.bearing = position.bearing;
        }

        public Builder target(MFLocationCoordinate target) {
            this.target = target;
            return this;
        }

        public Builder zoom(double zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder tilt(double tilt) {
            this.tilt = tilt;
            return this;
        }

        public Builder bearing(double bearing) {
            this.bearing = bearing;
            return this;
        }

        /**
         * Each call creates a new position from the builder's current values, so one builder can
         * produce several.
         */
        public MFCameraPosition build() {
            return new MFCameraPosition(target, zoom, tilt, bearing);
        }
    }
}
