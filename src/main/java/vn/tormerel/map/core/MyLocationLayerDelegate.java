/*
 * Registers itself with the system LocationManager for each enabled provider when turned on, and
 * unregisters when turned off. myLocation holds the latest fix delivered, seeded from the newest
 * last-known location. Updates are requested on the main looper, so fixes arrive there. The button
 * click listener is only stored here.
 */
package vn.tormerel.map.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

/**
 * The my-location layer. While enabled it follows the device location (when the app holds a
 * location permission) and keeps the latest fix.
 */
class MyLocationLayerDelegate implements LocationListener
{
    /**
     * Minimum time between updates per provider. The minimum distance is 0, so any move qualifies.
     */
    private static final long MIN_TIME_MS = 1000;

    private final Context context;
    private boolean myLocationEnabled = false;
    private Location myLocation;
    private Map4D.OnMyLocationButtonClickListener onMyLocationButtonClickListener;

    MyLocationLayerDelegate(Context context)
    {
        // Keeps the application context rather than the one passed in.
        this.context = context.getApplicationContext();
    }

    Location getMyLocation()
    {
        return myLocation;
    }

    boolean isMyLocationEnabled()
    {
        return myLocationEnabled;
    }

    void setMyLocationEnabled(boolean enable)
    {
        // A repeated call with the same value does nothing, so providers are never registered
        // twice.
        if (myLocationEnabled == enable)
            return;
        // The flag is set before the permission check, so without permission the layer reports
        // enabled but gets no updates.
        myLocationEnabled = enable;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!enable)
        {
            // removeUpdates covers every provider registered with this listener.
            locationManager.removeUpdates(this);
            return;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;
        // Only providers enabled right now are used. One enabled later is picked up only after
        // turning the layer off and on.
        for (String provider : locationManager.getProviders(true))
        {
            Location last = locationManager.getLastKnownLocation(provider);
            // Keeps the newest last-known fix across providers. For example, GPS at time 100 and
            // network at time 200 keeps the network fix.
            if (last != null && (myLocation == null || last.getTime() > myLocation.getTime()))
                myLocation = last;
            locationManager.requestLocationUpdates(provider, MIN_TIME_MS, 0f, this, Looper.getMainLooper());
        }
    }

    void setOnMyLocationButtonClickListener(Map4D.OnMyLocationButtonClickListener listener)
    {
        onMyLocationButtonClickListener = listener;
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // Replaces the stored fix without comparing time or accuracy, so the latest delivered fix
        // wins.
        myLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}
}
