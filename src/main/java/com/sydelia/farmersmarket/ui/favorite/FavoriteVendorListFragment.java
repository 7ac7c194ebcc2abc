/*
 * Lists favorite vendors with a FavoriteVendorListAdapter. Tapping a row opens
 * UserProductListActivity for the vendor's FMUser, passing that user's id and no market name.
 */
package com.sydelia.farmersmarket.ui.favorite;

import android.view.View;
import android.widget.ListView;

import com.sydelia.farmersmarket.model.FavoriteVendor;
import com.sydelia.farmersmarket.model.FMUser;
import com.sydelia.farmersmarket.ui.user.UserProductListActivity;

/** The current user's favorite vendors; a row opens the vendor's shop. */
public class FavoriteVendorListFragment extends FavoriteListFragment<FavoriteVendor, FavoriteVendorListAdapter> {

	@Override
	FavoriteVendorListAdapter createAdapter() {
		return new FavoriteVendorListAdapter(getActivity());
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The id passed on is the vendor user's, not that of the favorite record.
		FMUser item = mAdapter.getVendorItem(position);
		open(UserProductListActivity.class, item, null);
	}
}
