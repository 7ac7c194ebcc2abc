package com.sydelia.farmersmarket.ui.vendor;

import android.app.Fragment;

public class VendorIsMarketVendorFragment extends Fragment {

}
