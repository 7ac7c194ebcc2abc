package com.sydelia.farmersmarket.ui.manager;

import android.support.v4.app.FragmentActivity;

public class BFFMarketManagerActivity extends FragmentActivity {
}
