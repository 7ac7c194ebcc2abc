package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Stand-in for Google Maps' MapFragment (Google Play services draws the real map; it is there only
 * on a device). Its view is a plain list of the GoogleMap's markers.
 */
public class MapFragment extends Fragment {
    private GoogleMap mMap;

    public GoogleMap getMap() {
        return mMap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = new LinearLayout(inflater.getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        mMap = new GoogleMap(view);
        return view;
    }
}
