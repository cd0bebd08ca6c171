// Stand-in for Play services' GoogleApiClient. The real client needs the Google Play services
// app on the device, which the host lacks. This one keeps its context and connection callbacks; connect()
// marks it connected and posts onConnected(null) to the main looper, as the real client reports
// asynchronously. The location calls it stands for hand on to the host's LocationManager (see
// FusedLocationProviderApi).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        /** Connecting never fails here, so the listener is not kept. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        Context app = builder.context.getApplicationContext();
        this.context = app != null ? app : builder.context;
        this.callbacks = new ArrayList<>(builder.callbacks);
    }

    /** Connects at once; the callbacks hear of it through the main looper. */
    public void connect() {
        if (connected) {
            return;
        }
        connected = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ConnectionCallbacks callback : callbacks) {
                    callback.onConnected(null);
                }
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    /** The context whose LocationManager the location calls use. */
    public Context getContext() {
        return context;
    }
}
