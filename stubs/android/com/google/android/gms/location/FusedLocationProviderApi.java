// Stand-in for Play services' fused location calls. Play services is not on the host, so these
// hand on to the host's android.location.LocationManager: the last known location is the newest
// one the providers hold, and updates come from the GPS provider on the main looper. Without the
// location permission the LocationManager throws SecurityException, which reaches the caller as
// it would from Play services.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.IdentityHashMap;
import java.util.Map;

public final class FusedLocationProviderApi {

    /** GPS first, so that on equal times its fix wins. */
    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.FUSED_PROVIDER,
            LocationManager.PASSIVE_PROVIDER
    };

    /** The host listener registered for each of the app's listeners. */
    private final Map<LocationListener, android.location.LocationListener> registered =
            new IdentityHashMap<>();

    FusedLocationProviderApi() {
    }

    /** The newest last known location of the host's providers, or null if none has one. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = locationManager(client);
        if (manager == null) {
            return null;
        }
        Location newest = null;
        for (String provider : PROVIDERS) {
            Location location;
            try {
                location = manager.getLastKnownLocation(provider);
            } catch (IllegalArgumentException noSuchProvider) {
                continue;
            }
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            final LocationListener listener) {
        LocationManager manager = locationManager(client);
        if (manager == null) {
            return;
        }
        android.location.LocationListener previous = registered.remove(listener);
        if (previous != null) {
            manager.removeUpdates(previous);
        }
        android.location.LocationListener forwarder = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f,
                forwarder, Looper.getMainLooper());
        registered.put(listener, forwarder);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forwarder = registered.remove(listener);
        if (forwarder == null) {
            return;
        }
        LocationManager manager = locationManager(client);
        if (manager != null) {
            manager.removeUpdates(forwarder);
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
