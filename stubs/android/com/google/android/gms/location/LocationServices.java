// Stand-in for Play services' LocationServices entry point: the Api token for
// GoogleApiClient.Builder.addApi and the fused location calls, which here hand on to the host's
// android.location.LocationManager (the Play services app is not on the host).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
