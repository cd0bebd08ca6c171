// Stand-in for the Maps SDK's BitmapDescriptorFactory: makes a marker icon from a drawable
// resource id.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor();
    }
}
