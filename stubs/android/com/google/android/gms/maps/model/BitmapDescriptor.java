// Stand-in for the Maps SDK's BitmapDescriptor: a marker icon. Nothing is drawn, so the image is
// never loaded.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
