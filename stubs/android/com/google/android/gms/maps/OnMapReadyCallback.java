// Stand-in for the Maps SDK's ready callback; MapView.getMapAsync posts it to the main looper.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
