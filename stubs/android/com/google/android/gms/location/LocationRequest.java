// Stand-in for Play services' LocationRequest: holds the interval the app sets (the wait time and
// priority have no counterpart in the host's LocationManager). FusedLocationProviderApi uses the interval as the host
// LocationManager's minimum time between updates.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 3600000L;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setMaxWaitTime(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    long getInterval() {
        return interval;
    }
}
