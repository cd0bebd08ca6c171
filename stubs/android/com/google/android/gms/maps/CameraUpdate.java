// Stand-in for the Maps SDK's CameraUpdate: a camera move. The stand-in map draws nothing, so a
// move changes nothing it keeps.
package com.google.android.gms.maps;

public final class CameraUpdate {

    CameraUpdate() {
    }
}
