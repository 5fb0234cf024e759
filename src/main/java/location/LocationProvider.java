/*
 * Collects location fixes from all enabled providers at once through this single listener. start
 * registers for updates with no minimum time or distance. Each later callback either stores the
 * newest Location and counts it, or, when a provider is disabled, only counts, so resultCount
 * grows with every answer. stop unregisters the listener from all providers.
 */
package location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import java.util.List;

/**
 * Asks every enabled location provider for updates; each answer counts in resultCount, and a provider
 * that turns off answers with no location.
 */
public class LocationProvider implements LocationListener {
    /**
     * Neither start nor stop resets this, so it keeps counting across restarts; location stays
     * null until the first fix arrives.
     */
    public int resultCount;
    public Location location;
    private final Context context;
    private final LocationManager locationManager;

    public LocationProvider(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Returns false when the permission is missing or no provider is enabled. */
    public boolean start() {
        if (locationManager == null || ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        List<String> providers = locationManager.getProviders(true);
        for (String provider : providers) {
            // A minimum time and distance of zero ask for every update the provider delivers.
            locationManager.requestLocationUpdates(provider, 0, 0, this);
        }
        // True only when at least one enabled provider was found and asked.
        return !providers.isEmpty();
    }

    public void stop() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
        resultCount++;
    }

    @Override
    public void onProviderDisabled(String provider) {
        resultCount++;
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
