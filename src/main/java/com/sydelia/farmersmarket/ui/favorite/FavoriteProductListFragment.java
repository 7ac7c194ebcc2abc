/*
 * Lists favorite products with a FavoriteProductListAdapter. Tapping a row opens
 * UserProductDetailActivity for the FMProduct at that position, passing its id and no market name.
 */
package com.sydelia.farmersmarket.ui.favorite;

import android.view.View;
import android.widget.ListView;

import com.sydelia.farmersmarket.model.FMFavoriteProduct;
import com.sydelia.farmersmarket.model.FMProduct;
import com.sydelia.farmersmarket.ui.user.UserProductDetailActivity;

/** The current user's favorite products; a row opens the product. */
public class FavoriteProductListFragment extends FavoriteListFragment<FMFavoriteProduct, FavoriteProductListAdapter> {

	@Override
	FavoriteProductListAdapter createAdapter() {
		return new FavoriteProductListAdapter(getActivity());
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The id passed on is the product's own, not that of the favorite record in the row.
		FMProduct item = mAdapter.getProductItem(position);
		open(UserProductDetailActivity.class, item, null);
	}
}
