// Stand-in for the Maps SDK's PolylineOptions: a line to add; the stand-in map does not draw it.
package com.google.android.gms.maps.model;

public final class PolylineOptions {

    public PolylineOptions add(LatLng... points) {
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }

    public PolylineOptions geodesic(boolean geodesic) {
        return this;
    }
}
