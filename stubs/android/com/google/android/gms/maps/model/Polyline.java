// Stand-in for the Maps SDK's Polyline: a line GoogleMap.addPolyline put on the (undrawn) map.
// remove() takes it off its map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {

    private final List<Polyline> owner;

    /** Made by GoogleMap.addPolyline; owner is that map's list of lines. */
    public Polyline(PolylineOptions options, List<Polyline> owner) {
        this.owner = owner;
    }

    public void remove() {
        owner.remove(this);
    }
}
