package com.sydelia.farmersmarket.ui.login;

import android.app.Activity;

public class SignUpOrLogInActivity extends Activity {

}
