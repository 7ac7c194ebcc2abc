package com.google.android.gms.maps.model;

/** Stand-in for Google Maps' Marker (Google Play services): the handle GoogleMap.addMarker returns. */
public final class Marker {
    /**
     * Has no position, title or methods.
     */
    public Marker() {
    }
}
