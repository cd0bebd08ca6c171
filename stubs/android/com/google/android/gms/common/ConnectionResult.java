// Stand-in for Play services' ConnectionResult: the app only receives it in
// onConnectionFailed. The stand-in client (GoogleApiClient) never fails to connect, so nothing
// creates one; the class exists so the app's callbacks compile.
package com.google.android.gms.common;

public final class ConnectionResult {
}
