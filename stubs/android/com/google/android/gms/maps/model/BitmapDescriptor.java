// Stand-in for the Maps SDK's BitmapDescriptor: names the drawable resource of a marker icon.
// Nothing is drawn, so the image is never loaded.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
