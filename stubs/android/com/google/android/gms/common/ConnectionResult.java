// Stand-in for Play services' ConnectionResult: the app only receives it in
// onConnectionFailed. The stand-in client (GoogleApiClient) never fails to connect, so nothing
// creates one; the class exists so the app's callbacks compile.
package com.google.android.gms.common;

public final class ConnectionResult {

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult(" + errorCode + ")";
    }
}
