/*
 * Shows one market's details by hosting UserMarketDetailFragment in businessFragmentContainer. The
 * fragment is added only when the fragment manager does not already hold one, so recreating the
 * activity does not stack a second copy. Going back plays a slide-out-to-the-right animation.
 */
package com.sydelia.farmersmarket.ui.user;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

import com.sydelia.farmersmarket.R;

public class UserMarketDetailActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		setContentView(R.layout.activity_vendor_info);

		super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        FragmentManager manager = getFragmentManager();
		Fragment fragment = manager.findFragmentById(R.id.businessFragmentContainer);
		if (fragment == null) {
			fragment = new UserMarketDetailFragment();
			manager.beginTransaction()
				.add(R.id.businessFragmentContainer, fragment)
				.commit();
		}
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
