package com.sydelia.farmersmarket.ui.favorite;

import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMUser;
import com.sydelia.farmersmarket.ui.user.UserMainActivity;
import com.sydelia.farmersmarket.ui.user.UserProductListActivity;
import com.parse.DeleteCallback;
import com.parse.ParseException;

/**
 * The current user's favorite vendors. A row opens the vendor's shop; a swipe deletes the
 * favorite and reloads the list.
 */
public class FavoriteVendorListFragment extends ListFragment {
	private FavoriteVendorListAdapter mAdapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mAdapter = new FavoriteVendorListAdapter(getActivity());
		setListAdapter(mAdapter);
		SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(getListView(),
				new SwipeDismissListViewTouchListener.DismissCallbacks() {
					public boolean canDismiss(int position) {
						return true;
					}

					public void onDismiss(ListView listView, int[] reverseSortedPositions) {
						for (int position : reverseSortedPositions) {
							mAdapter.getItem(position).deleteInBackground(new DeleteCallback() {
								@Override
								public void done(ParseException e) {
									if (e != null) {
										Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
									}
									mAdapter.loadObjects();
								}
							});
						}
					}
				});
		getListView().setOnTouchListener(touchListener);
		getListView().setOnScrollListener(touchListener.makeScrollListener());
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		FMUser vendor = mAdapter.getVendorItem(position);
		Intent i = new Intent(getActivity(), UserProductListActivity.class);
		i.putExtra(UserMainActivity.IDENTIFIER, vendor.getObjectId());
		startActivity(i);
		getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
}
