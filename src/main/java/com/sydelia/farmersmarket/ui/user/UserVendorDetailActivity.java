/*
 * Hosts UserVendorFragment in the business container, adding a new one only when no fragment is
 * already there, so a recreated activity keeps the restored fragment instead of stacking a second
 * one.
 */
package com.sydelia.farmersmarket.ui.user;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

import com.sydelia.farmersmarket.R;

public class UserVendorDetailActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.activity_vendor_info);
		super.onCreate(savedInstanceState);

		ActionBar actbar = getActionBar();
		actbar.setDisplayHomeAsUpEnabled(true);

		FragmentManager fm = getFragmentManager();
		Fragment fragment = fm.findFragmentById(R.id.businessFragmentContainer);

		if (fragment == null) {
			fragment = new UserVendorFragment();
			fm.beginTransaction().add(R.id.businessFragmentContainer, fragment)
					.commit();

		}

	}

}
