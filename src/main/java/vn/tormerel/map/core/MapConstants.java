/*
 * Shared numeric limits and Bundle keys for the map core; the private constructor prevents
 * instances.
 */
package vn.tormerel.map.core;

public final class MapConstants {

    public static final float MAXIMUM_ZOOM = 22f;
    public static final float MINIMUM_ZOOM = 0f;
    public static final float MINIMUM_ZOOM_3D = 17f;
    public static final float SHOVE_PIXEL_CHANGE_FACTOR = 0.1f;
    public static final long VELOCITY_THRESHOLD_IGNORE_FLING = 1000;
    /**
     * Map4D saves the camera position and the 3D flag under these two keys and reads the same keys
     * on restore, so renaming one loses saved state.
     */
    public static final String STATE_CAMERA_POSITION = "map4d_cameraPosition";
    public static final String STATE_3D_MODE = "map4d_3dMode";
    public static final String STATE_HAS_SAVED_STATE = "map4d_savedState";
    /**
     * The frame period in milliseconds: 1000 / 15 is about 66.7 ms, or 15
     * frames per second.
     */
    public static final float FRAME_PERIOD_MS = 1000f / 15f;
    public static final long DEFAULT_ANIMATION_DURATION = 300;
    public static final float MIN_TILT = 0.0f;
    public static final float MAX_TILT = 60.0f;

    private MapConstants() {}
}
