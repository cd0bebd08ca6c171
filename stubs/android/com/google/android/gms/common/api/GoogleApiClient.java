// Stand-in for Play services' GoogleApiClient. The real client needs the Google Play services
// app on the device, which the host lacks. This one keeps its context and connection callbacks;
// connect() connects through the main looper, as the real client does asynchronously: the client
// counts as connected from there on, and its callbacks hear onConnected(null) then. A client
// disconnected before that reports nothing. The location calls it stands for hand on to the
// host's LocationManager (see FusedLocationProviderApi).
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
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        Context app = builder.context.getApplicationContext();
        this.context = app != null ? app : builder.context;
        this.callbacks = new ArrayList<>(builder.callbacks);
    }

    /** Connects through the main looper, where the callbacks hear of it. */
    public void connect() {
        if (connecting || connected) {
            return;
        }
        connecting = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return; // disconnected before it was connected
                }
                connecting = false;
                connected = true;
                for (ConnectionCallbacks callback : callbacks) {
                    callback.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /** The context whose LocationManager the location calls use. */
    public Context getContext() {
        return context;
    }
}
