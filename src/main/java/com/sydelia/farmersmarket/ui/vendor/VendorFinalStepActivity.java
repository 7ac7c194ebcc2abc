package com.sydelia.farmersmarket.ui.vendor;

import android.app.Activity;

public class VendorFinalStepActivity extends Activity {

}
