// Stand-in for the Maps SDK's GoogleMap. The renderer is not rebuilt: this map keeps what the
// app puts on it (markers, lines, map type, my-location flag, camera target and zoom, the
// info-window listener) and draws nothing. getMarkers, getPolylines and getMapType let tests
// look at what it holds.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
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
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 2f;
    private OnInfoWindowClickListener infoWindowClickListener;

    GoogleMap() {
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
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
        apply(update);
    }

    public void animateCamera(CameraUpdate update) {
        apply(update);
    }

    /** Moves at once; the callback, if any, hears the end of the move through the main looper. */
    public void animateCamera(CameraUpdate update, int durationMs,
            final CancelableCallback callback) {
        apply(update);
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            });
        }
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

    private void apply(CameraUpdate update) {
        if (update.target != null) {
            cameraTarget = update.target;
        }
        if (!Float.isNaN(update.zoom)) {
            cameraZoom = update.zoom;
        }
    }
}
