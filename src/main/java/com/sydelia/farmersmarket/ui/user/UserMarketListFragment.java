package com.sydelia.farmersmarket.ui.user;

import android.app.ListFragment;
import android.location.Location;
import com.parse.ParseGeoPoint;

public class UserMarketListFragment extends ListFragment {
    public static ParseGeoPoint geoPointFromLocation(Location loc) {
        return new ParseGeoPoint(loc.getLatitude(), loc.getLongitude());
    }
}
