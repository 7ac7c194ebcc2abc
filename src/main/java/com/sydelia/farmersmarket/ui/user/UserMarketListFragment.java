/*
 * Fills a paginated, auto-loading market list through UserMarketAdapter. The adapter is built
 * first around a geo point and rebuilt from a search query on each submit. onActivityCreated takes
 * the last known fix from the best enabled provider for fine accuracy at low power, falling back
 * to the application's default latitude and longitude. Tapping a row opens that market's vendor
 * list with its id and name. Every new adapter goes through setupAdapter, so the field read by the
 * click listener and by refresh always matches the list on screen.
 */
package com.sydelia.farmersmarket.ui.user;

import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SearchView;

import com.sydelia.farmersmarket.FarmersMarketApplication;
import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.ui.featured.BFFFeaturedListFragment;
import com.sydelia.farmersmarket.model.USDAMarket;
import com.parse.ParseGeoPoint;

/**
 * Lists the markets around the device location (the application's default coordinates when no fix
 * is known), or those whose name contains the text searched in the action bar.
 */
public class UserMarketListFragment extends ListFragment {

	/**
	 * Replaced by setupAdapter on every search. The click listener and refresh read it at the time
	 * of use, so they see the current adapter.
	 */
	UserMarketAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is not called for this fragment and neither the search
		// nor the refresh item appears.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle SavedInstanceState) {
		return inflater.inflate(R.layout.general_list_fragment, parent, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		LocationManager locationManager = (LocationManager) getActivity()
				.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		// true limits the choice to enabled providers; the result is null when none is enabled.
		String providerName = locationManager.getBestProvider(criteria, true);
		Location loc = null;
		if (providerName != null)
			loc = locationManager.getLastKnownLocation(providerName);
		// Reached both when no provider was found and when the chosen one had no cached fix.
		if (loc == null) {
			loc = new Location("default");
			loc.setLatitude(FarmersMarketApplication.DEFAULT_LATITUDE);
			loc.setLongitude(FarmersMarketApplication.DEFAULT_LONGITUDE);
		}
		setupAdapter(new UserMarketAdapter(getActivity(), geoPointFromLocation(loc)));

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reads the field rather than the listener's parent, so after a search the
				// position indexes the search adapter.
				USDAMarket market = adapter.getItem(position);
				Intent i = new Intent(getActivity(), UserVendorListActivity.class);
				i.putExtra(UserMainActivity.IDENTIFIER, market.getObjectId());
				i.putExtra(UserMainActivity.MARKET_NAME, market.getName());
				startActivity(i);
				getActivity().overridePendingTransition(
						R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
	}

	private void setupAdapter(UserMarketAdapter marketAdapter) {
		adapter = marketAdapter;
		adapter.setAutoload(true);
		adapter.setPaginationEnabled(true);
		setListAdapter(adapter);
	}

	/**
	 * Delegates to BFFFeaturedListFragment, so both lists turn a Location into a ParseGeoPoint the
	 * same way.
	 */
	public static ParseGeoPoint geoPointFromLocation(Location loc) {
		return BFFFeaturedListFragment.geoPointFromLocation(loc);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_market_list_menu, menu);
		SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				// A submit replaces the location adapter with a name search, with the spaces
				// around the query removed. Returning false leaves the SearchView's default submit
				// handling in place.
				setupAdapter(new UserMarketAdapter(getActivity(), query.trim()));
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Reloads whichever adapter is current: the location list or the last search.
		if (item.getItemId() == R.id.action_refresh)
			adapter.loadObjects();
		return super.onOptionsItemSelected(item);
	}
}
