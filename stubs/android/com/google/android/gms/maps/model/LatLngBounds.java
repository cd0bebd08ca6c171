// Stand-in for the Maps SDK's LatLngBounds: the box around the points its Builder was given. Only
// a camera move reads it, and the stand-in map draws nothing.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    private LatLngBounds() {
    }

    public static final class Builder {

        public Builder include(LatLng point) {
            return this;
        }

        public LatLngBounds build() {
            return new LatLngBounds();
        }
    }
}
