// Stand-in for the Maps SDK's MapView: an empty FrameLayout (no tiles are drawn) that owns one
// GoogleMap. getMapAsync posts onMapReady with that map to the main looper, as the real view
// reports asynchronously. After onDestroy it reports nothing more. As nothing is drawn, the other
// lifecycle calls have nothing to start or stop.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final GoogleMap map = new GoogleMap();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean destroyed;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    callback.onMapReady(map);
                }
            }
        });
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    /** A destroyed map reports nothing more. */
    public void onDestroy() {
        destroyed = true;
    }

    public void onLowMemory() {
    }
}
