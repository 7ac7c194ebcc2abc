package com.sydelia.farmersmarket.ui.manager;

import android.app.Activity;

public class BFFManagerPromoteComposeActivity extends Activity {

}
