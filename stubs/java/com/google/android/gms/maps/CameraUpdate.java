package com.google.android.gms.maps;

/** Stand-in for Google Maps' CameraUpdate (Google Play services): a camera move the map ignores. */
public final class CameraUpdate {
    /**
     * Carries no target or zoom.
     */
    CameraUpdate() {
    }
}
