// Stand-in for the Maps SDK's Polyline: a line GoogleMap.addPolyline put on the (undrawn) map,
// keeping its options' points, width, colour and geodesic flag. remove() takes it off its map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polyline {

    private final List<LatLng> points;
    private final float width;
    private final int color;
    private final boolean geodesic;
    private final List<Polyline> owner;

    /** Made by GoogleMap.addPolyline; owner is that map's list of lines. */
    public Polyline(PolylineOptions options, List<Polyline> owner) {
        this.points = Collections.unmodifiableList(new ArrayList<>(options.points));
        this.width = options.width;
        this.color = options.color;
        this.geodesic = options.geodesic;
        this.owner = owner;
    }

    public void remove() {
        owner.remove(this);
    }

    public List<LatLng> getPoints() {
        return points;
    }

    @Override
    public String toString() {
        return "Polyline(" + points + ", width " + width + ", color #"
                + Integer.toHexString(color) + (geodesic ? ", geodesic" : "") + ")";
    }
}
