/*
 * Hosts a FavoriteProductListFragment in the businessFragmentContainer of the activity_vendor_info
 * layout and keeps the soft keyboard hidden on open.
 */
package com.sydelia.farmersmarket.ui.favorite;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.WindowManager;

import com.sydelia.farmersmarket.R;

public class FavoriteProductListActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_vendor_info);
		
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		FragmentManager fm = getFragmentManager();
		Fragment fragment = fm.findFragmentById(R.id.businessFragmentContainer);
		// After recreation the manager restores the earlier fragment, so adding only when none is
		// found avoids a second copy.
		if(fragment == null){
			fragment = new FavoriteProductListFragment();
			fm.beginTransaction().add(R.id.businessFragmentContainer, fragment)
			.commit();
		}
	}

}
