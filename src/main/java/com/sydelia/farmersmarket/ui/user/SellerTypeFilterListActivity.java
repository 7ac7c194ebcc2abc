package com.sydelia.farmersmarket.ui.user;

import android.app.ListActivity;

public class SellerTypeFilterListActivity extends ListActivity {

}
