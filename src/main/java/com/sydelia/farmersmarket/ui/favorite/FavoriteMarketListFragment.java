/*
 * Lists favorite markets with a FavoriteMarketListAdapter. Tapping a row looks up the underlying
 * USDAMarket and opens UserVendorListActivity with the market's id, and with its name as the
 * market name extra.
 */
package com.sydelia.farmersmarket.ui.favorite;

import android.view.View;
import android.widget.ListView;

import com.sydelia.farmersmarket.model.FMFavoriteMarket;
import com.sydelia.farmersmarket.model.USDAMarket;
import com.sydelia.farmersmarket.ui.user.UserVendorListActivity;

/** The current user's favorite markets; a row opens the market's vendors. */
public class FavoriteMarketListFragment extends FavoriteListFragment<FMFavoriteMarket, FavoriteMarketListAdapter> {

	@Override
	FavoriteMarketListAdapter createAdapter() {
		return new FavoriteMarketListAdapter(getActivity());
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The row's USDAMarket, not the favorite record, supplies the id passed on.
		USDAMarket item = mAdapter.getMarketItem(position);
		open(UserVendorListActivity.class, item, item.getName());
	}
}
