package com.google.android.gms.maps.model;

/** Stand-in for Google Maps' MarkerOptions (Google Play services); the stand-in map shows the title only. */
public final class MarkerOptions {
    private String mTitle;

    public MarkerOptions position(LatLng position) {
        // Drops the position, unlike the library.
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public String getTitle() {
        return mTitle;
    }
}
