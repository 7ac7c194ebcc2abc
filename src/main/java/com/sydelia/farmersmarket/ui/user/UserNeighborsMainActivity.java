package com.sydelia.farmersmarket.ui.user;

import android.app.Activity;

public class UserNeighborsMainActivity extends Activity {

}
