package com.sydelia.farmersmarket.ui.favorite;

import android.app.Fragment;

public class FavoriteVendorListFragment extends Fragment {

}
