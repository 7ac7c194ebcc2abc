/*
 * Asks whether the user sells at a market, with both buttons sharing one listener. The tapped
 * button's id sets the current user's market-vendor flag and picks the next screen: the market
 * list for yes, the type selection for no.
 */
package com.sydelia.farmersmarket.ui.vendor;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMUser;

/**
 * First sign-up step: a market vendor picks markets first, anyone else goes straight to the types.
 */
public class VendorIsMarketVendorFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_vendor_is_market_vendor, parent, false);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Any button other than yesButton, which here means noButton, counts as no.
				boolean isMarketVendor = view.getId() == R.id.yesButton;
				FMUser.currentUser().setIsMarketVendor(isMarketVendor);
				startActivity(new Intent(getActivity(), isMarketVendor ? VendorMarketListActivity.class : VendorTypeSelectionListActivity.class));
				getActivity().overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_right);
			}
		};
		v.findViewById(R.id.yesButton).setOnClickListener(listener);
		v.findViewById(R.id.noButton).setOnClickListener(listener);
		return v;
	}
}
