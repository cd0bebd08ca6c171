// Stand-in for Play services' LocationRequest: holds the interval, maximum wait time and
// priority the app sets. FusedLocationProviderApi uses the interval as the host
// LocationManager's minimum time between updates.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 3600000L;
    private long maxWaitTime;
    private int priority = PRIORITY_HIGH_ACCURACY;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setMaxWaitTime(long millis) {
        maxWaitTime = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    long getInterval() {
        return interval;
    }
}
