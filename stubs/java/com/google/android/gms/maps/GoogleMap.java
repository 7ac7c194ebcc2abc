package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Stand-in for Google Maps' GoogleMap (Google Play services): each marker is a row in the
 * MapFragment's view showing its title, and tapping the row taps the marker. The camera is not
 * drawn.
 */
public final class GoogleMap {
    private final ViewGroup mView;
    private OnMarkerClickListener mListener;

    GoogleMap(ViewGroup view) {
        mView = view;
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker();
        TextView row = new TextView(mView.getContext());
        row.setText(options.getTitle());
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mListener != null) {
                    // The listener's return value is ignored; in the library, false lets the map
                    // center on the marker and open its info window.
                    mListener.onMarkerClick(marker);
                }
            }
        });
        mView.addView(row);
        return marker;
    }

    public void clear() {
        mView.removeAllViews();
    }

    public void moveCamera(CameraUpdate update) {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mListener = listener;
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }
}
