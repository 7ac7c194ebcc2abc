package com.sydelia.farmersmarket.ui.vendor;

import android.app.Fragment;

public class VendorMainMenuFragment extends Fragment {
    public static final String VENDOR_IDENTIFIER = "VENDOR_IDENTIFIER";
    public static final String PLAN_IDENTIFIER = "PLAN_IDENTIFIER";
}
