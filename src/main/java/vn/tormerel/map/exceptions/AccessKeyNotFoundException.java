package vn.tormerel.map.exceptions;

/**
 * Thrown when the app's manifest has no vn.tormerel.map.ACCESS_KEY meta-data, or an empty one.
 */
public class AccessKeyNotFoundException extends RuntimeException {
    public AccessKeyNotFoundException() {
        super("Missing meta-data vn.tormerel.map.ACCESS_KEY in AndroidManifest.xml");
    }
}
