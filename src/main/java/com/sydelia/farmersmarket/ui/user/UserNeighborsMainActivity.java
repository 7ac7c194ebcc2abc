/*
 * Adds a map to the neighbours screen by overriding the parent's layout and adapter hooks. The
 * first setupAdapter call takes the map from the layout's MapFragment, centres it on userGeoPoint
 * at zoom 15 and sends marker taps to showSeller. Each adapter the parent builds then gets a load
 * listener that redraws one marker per loaded seller. markerSellers records which seller each
 * marker stands for.
 */
package com.sydelia.farmersmarket.ui.user;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMAccess;
import com.sydelia.farmersmarket.model.FMUser;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.ParseGeoPoint;
import com.parse.ParseQueryAdapter;

import java.util.HashMap;
import java.util.List;

/**
 * The neighbours list with a Google map above it: each loaded seller is a marker, and tapping a
 * marker opens that seller's shop.
 */
public class UserNeighborsMainActivity extends UserNeighborsNoMapMainActivity {
    private GoogleMap map;
    /**
     * Keyed by the Marker that addMarker returned, so a tap finds the seller it was drawn for. It
     * is cleared together with the map.
     */
    private HashMap<Marker, FMUser> markerSellers = new HashMap<Marker, FMUser>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void setupAdapter() {
        // setupAdapter runs again on every distance or filter change; the map is set up only once,
        // and only the adapter is rebuilt.
        if (map == null) {
            map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(userGeoPoint.getLatitude(), userGeoPoint.getLongitude()), 15));
            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    showSeller(markerSellers.get(marker));
                    // Returning true consumes the tap, so the map shows no info window and does
                    // not move the camera.
                    return true;
                }
            });
        }
        super.setupAdapter();
        // Registered after super.setupAdapter because that call creates the new mainAdapter;
        // registering earlier would hook the previous one.
        mainAdapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<FMAccess>() {
            public void onLoading() {
            }

            public void onLoaded(List<FMAccess> accessList, Exception e) {
                // A load may be a further page: the markers follow all the rows the list holds.
                map.clear();
                markerSellers.clear();
                for (int i = 0; i < mainAdapter.getCount(); i++) {
                    FMAccess access = mainAdapter.getItem(i);
                    if (access != null) { // null is the "load more" row
                        FMUser seller = access.getSeller();
                        ParseGeoPoint point = seller.getLocation();
                        Marker marker = map.addMarker(new MarkerOptions()
                                .position(new LatLng(point.getLatitude(), point.getLongitude()))
                                .title(seller.getCompany()));
                        markerSellers.put(marker, seller);
                    }
                }
            }
        });
    }
}
