/*
 * Base for the favorites lists: a subclass supplies a ParseQueryAdapter, and this class sets it as
 * the list adapter and attaches a swipe-to-dismiss listener. A dismissal deletes the swiped object
 * on the server, then reloads the adapter. Subclasses open a row's screen through open, which
 * passes the object's id and an optional market name to the target activity.
 */
package com.sydelia.farmersmarket.ui.favorite;

import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.ui.user.UserMainActivity;
import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQueryAdapter;

/**
 * A list of the current user's favorites. A row opens its screen; a swipe deletes the favorite
 * and reloads the list.
 */
abstract class FavoriteListFragment<T extends ParseObject, A extends ParseQueryAdapter<T>> extends ListFragment {
	/**
	 * Set in onActivityCreated and null before then, so subclass click handlers depend on that
	 * call having run first.
	 */
	A mAdapter;

	abstract A createAdapter();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mAdapter = createAdapter();
		setListAdapter(mAdapter);
		SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(getListView(),
				new SwipeDismissListViewTouchListener.DismissCallbacks() {
					public boolean canDismiss(int position) {
						return true;
					}

					public void onDismiss(ListView listView, int[] reverseSortedPositions) {
						for (int position : reverseSortedPositions) {
							// Each position is deleted on its own, and each completion reloads the
							// whole list, so the adapter is refreshed even when a delete fails.
							// The swipe listener in this document only ever passes one position.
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

	void open(Class<?> screen, ParseObject item, String marketName) {
		Intent i = new Intent(getActivity(), screen);
		i.putExtra(UserMainActivity.IDENTIFIER, item.getObjectId());
		if (marketName != null) {
			i.putExtra(UserMainActivity.MARKET_NAME, marketName);
		}
		startActivity(i);
		// The transition is set right after startActivity so the new screen slides in from the
		// right.
		getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
}
