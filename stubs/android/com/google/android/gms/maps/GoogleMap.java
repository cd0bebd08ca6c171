// Stand-in for the Maps SDK's GoogleMap. The renderer is not rebuilt: this map keeps what the
// app puts on it (markers, lines, map type) and draws nothing; camera moves and the my-location
// layer change nothing it keeps. getMarkers, getPolylines and getMapType let tests
// look at what it holds.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;

    GoogleMap() {
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    /** Nothing is drawn, so no info window is tapped; a test calls the listener itself. */
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    /** Removes every marker and line. */
    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public void moveCamera(CameraUpdate update) {
    }

    public void animateCamera(CameraUpdate update) {
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<>(polylines));
    }

    public int getMapType() {
        return mapType;
    }
}
