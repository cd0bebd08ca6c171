// Stand-in for the Maps SDK's CameraUpdate: the camera target and zoom a move asks for (either
// may be left unchanged). Made by CameraUpdateFactory, applied by GoogleMap, which draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    /** The new target, or null to keep the current one. */
    final LatLng target;
    /** The new zoom, or NaN to keep the current one. */
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
