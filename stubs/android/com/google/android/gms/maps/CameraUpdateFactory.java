// Stand-in for the Maps SDK's CameraUpdateFactory: builds the few camera moves the app asks for.
// A bounds move centres on the bounds and picks the largest Web Mercator zoom (256 px tiles)
// at which they fit in the given box less its padding.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private static final float MAX_ZOOM = 21f;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height,
            int padding) {
        LatLng sw = bounds.southwest;
        LatLng ne = bounds.northeast;
        LatLng center = new LatLng((sw.latitude + ne.latitude) / 2,
                (sw.longitude + ne.longitude) / 2);
        // spans as fractions of the whole world's width in the Mercator projection
        double lngFraction = (ne.longitude - sw.longitude) / 360.0;
        double latFraction = (mercatorY(ne.latitude) - mercatorY(sw.latitude)) / (2 * Math.PI);
        double zoomX = zoomToFit(width - 2 * padding, lngFraction);
        double zoomY = zoomToFit(height - 2 * padding, latFraction);
        float zoom = (float) Math.max(0, Math.min(MAX_ZOOM, Math.min(zoomX, zoomY)));
        return new CameraUpdate(center, zoom);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(null, zoom);
    }

    private static double mercatorY(double latitude) {
        double clamped = Math.max(-85.0, Math.min(85.0, latitude));
        double rad = Math.toRadians(clamped);
        return Math.log(Math.tan(Math.PI / 4 + rad / 2));
    }

    private static double zoomToFit(int pixels, double worldFraction) {
        if (worldFraction <= 0 || pixels <= 0) {
            return pixels <= 0 ? 0 : MAX_ZOOM;
        }
        return Math.log(pixels / (256.0 * worldFraction)) / Math.log(2);
    }
}
