package com.sydelia.farmersmarket.ui.vendor;

import android.app.Activity;

public class VendorBusinessDescriptionActivity extends Activity {

}
