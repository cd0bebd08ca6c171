// Stand-in for Play services' location listener interface (the app's NavigationFragment
// implements it). FusedLocationProviderApi forwards the host LocationManager's updates to it.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
