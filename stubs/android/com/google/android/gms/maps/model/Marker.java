// Stand-in for the Maps SDK's Marker: a marker GoogleMap.addMarker put on the (undrawn) map,
// keeping its options' position and title. Markers compare by identity, as the app uses them as
// map keys.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String title;

    /** Made by GoogleMap.addMarker. */
    public Marker(MarkerOptions options) {
        this.position = options.position;
        this.title = options.title;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
