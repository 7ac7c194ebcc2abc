package com.sydelia.farmersmarket.ui.user;

import android.app.Fragment;

public class BFFWhyListFragment extends Fragment {

}
