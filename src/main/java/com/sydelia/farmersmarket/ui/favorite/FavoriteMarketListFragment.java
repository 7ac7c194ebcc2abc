package com.sydelia.farmersmarket.ui.favorite;

import android.app.Fragment;

public class FavoriteMarketListFragment extends Fragment {

}
