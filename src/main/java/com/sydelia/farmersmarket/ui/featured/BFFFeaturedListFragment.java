/*
 * Shows featured markets and vendors in a paged list and opens a detail screen on tap. A zh locale
 * gets the location-free adapter; any other locale takes a position from the best enabled
 * provider, or default coordinates, and queries near it. Each later location fix rebuilds the
 * adapter for the new point and saves the point on the current user, then on the Parse
 * installation. onStart and onStop register and remove the location listener, and a version check
 * and a promotion popup follow list setup.
 */
package com.sydelia.farmersmarket.ui.featured;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.sydelia.farmersmarket.FarmersMarketApplication;
import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.BFFFeatured;
import com.sydelia.farmersmarket.model.BFFPromotion;
import com.sydelia.farmersmarket.model.FMUser;
import com.sydelia.farmersmarket.model.USDAMarket;
import com.sydelia.farmersmarket.ui.user.UserProductListActivity;
import com.sydelia.farmersmarket.ui.user.UserVendorListActivity;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Locale;

public class BFFFeaturedListFragment extends ListFragment {

	public static String IDENTIFIER = "CITY_NAME";

	/**
	 * Replaced, not changed, on each location fix; the click listener reads this field at tap
	 * time, so taps resolve against the adapter being shown.
	 */
	BFFFeaturedAdapter adapter;

	ParseGeoPoint userGeoPoint;
	LocationManager locationManager;
	LocationListener locationListener;
	/**
	 * Null when no provider is enabled, and then locationListener is never set, so onStart and
	 * onStop skip location entirely.
	 */
	String providerName;

	Location loc;
	/**
	 * Non-null once a promotion dialog has been built, which keeps a second one from being built
	 * by this fragment instance.
	 */
	AlertDialog.Builder builder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
		getActivity().getActionBar().setTitle(
				getResources().getString(R.string.discover_text));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle SavedInstanceState) {
		View v = inflater.inflate(R.layout.general_list_fragment, parent, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		String language = Locale.getDefault().getLanguage();
		if (language.equalsIgnoreCase("zh")) {
			adapter = new BFFFeaturedAdapter(getActivity());
		} else {
			locationManager = (LocationManager) getActivity()
					.getApplicationContext().getSystemService(
							Context.LOCATION_SERVICE);

			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setCostAllowed(true);
			criteria.setPowerRequirement(Criteria.POWER_LOW);

			// With true, getBestProvider looks only at enabled providers and returns null when
			// none fits the criteria, which leads to the else branch.
			providerName = locationManager.getBestProvider(criteria,
					true);
			if (providerName != null) {
				loc = locationManager.getLastKnownLocation(providerName);
				// No cached fix yet, so the default coordinates give the first query a point until
				// a fix arrives.
				if (loc == null) {
					loc = new Location("default");
					loc.setLatitude(FarmersMarketApplication.DEFAULT_LATITUDE);
					loc.setLongitude(FarmersMarketApplication.DEFAULT_LONGITUDE);
				}
				locationListener = new LocationListener() {

					@Override
					public void onStatusChanged(String provider, int status,
							Bundle extras) {
						// nothing for now
					}

					@Override
					public void onProviderEnabled(String provider) {
						// nothing for now
					}

					@Override
					public void onProviderDisabled(String provider) {
						Toast.makeText(
								getActivity().getApplicationContext(),
								getString(R.string.location_not_available_text),
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onLocationChanged(Location location) {
						// Each fix rebuilds the adapter, which reloads the list from its first
						// page, before the point is saved.
						loc = location;
						userGeoPoint = geoPointFromLocation(loc);
						setupAdapter(userGeoPoint);
						saveGeoPoint();
					}
				};
				// Minimum time 0 and minimum distance 3000 metres: fixes come only after a move of
				// at least 3 km.
				locationManager.requestLocationUpdates(providerName, 0,
						3000.0f, locationListener);
			} else {
				// No enabled provider: the user is told and the default coordinates are used, and
				// with no listener the list stays on them.
				Toast.makeText(getActivity().getApplicationContext(),
						getString(R.string.location_not_available_text),
						Toast.LENGTH_SHORT).show();
				loc = new Location("default");
				loc.setLatitude(FarmersMarketApplication.DEFAULT_LATITUDE);
				loc.setLongitude(FarmersMarketApplication.DEFAULT_LONGITUDE);
			}

			userGeoPoint = geoPointFromLocation(loc);
			adapter = new BFFFeaturedAdapter(getActivity(),
					userGeoPoint);
		}

		getListView().setAdapter(adapter);
		adapter.setAutoload(true);
		adapter.setPaginationEnabled(true);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A market entry opens its vendor list and a vendor-only entry opens its product
				// list; an entry with neither starts no activity.
				BFFFeatured featured = adapter
						.getItem(position);

				USDAMarket market = featured.getMarket();
				if (market != null) {
					Intent i = new Intent(getActivity()
							.getApplicationContext(),
							UserVendorListActivity.class);
					i.putExtra("ID_IDENTIFIER", market.getObjectId());
					i.putExtra("MARKET_NAME", market.getName());
					startActivity(i);
				} else {
					FMUser vendor = featured.getVendor();
					if (vendor != null) {
						Intent i = new Intent(getActivity()
								.getApplicationContext(),
								UserProductListActivity.class);
						i.putExtra("ID_IDENTIFIER", vendor.getObjectId());
						startActivity(i);
					}
				}
				getActivity().overridePendingTransition(
						R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});

		checkVersion();
		checkPromotion();
	}

	/**
	 * A fresh adapter is built rather than changing the query, because each adapter's factory
	 * keeps the point it was created with.
	 */
	private void setupAdapter(ParseGeoPoint geoPoint) {

		adapter = new BFFFeaturedAdapter(getActivity(), geoPoint);

		getListView().setAdapter(adapter);
		adapter.setAutoload(true);
		adapter.setPaginationEnabled(true);
	}

	/**
	 * Copies latitude and longitude into a ParseGeoPoint, for example 40.7 and -74.0 become the
	 * point (40.7, -74.0); loc must not be null.
	 */
	public static ParseGeoPoint geoPointFromLocation(Location loc) {
		return new ParseGeoPoint(loc.getLatitude(), loc.getLongitude());
	}

	/**
	 * Writes the point to the current FMUser first and, only if that save succeeds, to the
	 * installation with the user; a failed user save is not reported. Requires a logged-in user.
	 */
	private void saveGeoPoint() {
		if (loc != null) {
			userGeoPoint = geoPointFromLocation(loc);
			FMUser user = FMUser.currentUser();
			user.setLocation(userGeoPoint);
			user.saveInBackground(new SaveCallback() {

				@Override
				public void done(ParseException e) {
					if(e == null){
						ParseInstallation installation = ParseInstallation
								.getCurrentInstallation();
						installation.put("user", ParseUser.getCurrentUser());
						installation.put("geoPoint", userGeoPoint);
						installation.saveInBackground();
					}
					
				}
			});
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registers again the updates that onStop removed, when the user comes back to the list.
		if (locationManager != null && locationListener != null) {
			// On the first start onActivityCreated has already registered this listener;
			// registering the same listener again replaces that request rather than adding a
			// second.
			locationManager.requestLocationUpdates(providerName, 0, 3000.0f, locationListener);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (locationManager != null && locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
	}

	/**
	 * Runs only while the app-wide show-popup flag is set and the locale is zh, then shows the
	 * first promotion matching that language.
	 */
	private void checkPromotion() {
		if (FarmersMarketApplication.getShowPopup()) {
			String language = Locale.getDefault().getLanguage();
			if (language.equalsIgnoreCase("zh")) {
				ParseQuery<BFFPromotion> query = BFFPromotion.queryForRegion(language);
				query.getFirstInBackground(new GetCallback<BFFPromotion>() {
					@Override
					public void done(BFFPromotion bffPromotion, ParseException e) {
						// The query answers after a network round trip; if the fragment has been
						// detached by then, getActivity and getResources below would fail, so it
						// returns.
						if (!isAdded()) {
							return;
						}
						if (e == null) {
							if (builder == null) {
								builder = new AlertDialog.Builder(getActivity());

								builder.setTitle(bffPromotion.getTitle())
										.setMessage(bffPromotion.getSummary());

								builder.setPositiveButton(getResources()
										.getString(R.string.ok),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.dismiss();
											}
										});
								builder.setNegativeButton(
										getResources().getString(
												R.string.do_not_show),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												// Do not show clears the app-wide flag, so later
												// calls skip the query; OK only dismisses, so the
												// popup can return with a new fragment instance.
												FarmersMarketApplication
														.setShowPopup(false);
												dialog.dismiss();
											}
										});
								AlertDialog alert = builder.create();
								alert.show();
							}
						} else {
							Log.e("error: ", e.getLocalizedMessage());
						}
					}
				});
			}
		}
	}

	/**
	 * Offers an update when the installed versionCode is below the latest code from the config
	 * helper: installed 12 against latest 14 shows the dialog, 14 against 14 does not.
	 */
	private void checkVersion() {
		FarmersMarketApplication.getConfigHelper().fetchConfigIfNeeded();
		int versionCode = 0;
		try {
			versionCode = getActivity().getPackageManager().getPackageInfo(
        getActivity().getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// If the lookup fails versionCode stays 0, which is lower than any positive latest
			// code, so the dialog shows.
			Log.e("tag", e.getMessage());
		}

		if (versionCode < FarmersMarketApplication.getConfigHelper()
				.getLatestVersionCode()) {
			showUpdateDialog();
		}
	}

	private void showUpdateDialog() {
		// A local builder, separate from the builder field, so this dialog never blocks the
		// promotion dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.lastest_version_available_text);
		builder.setMessage(R.string.latest_is_always_better_text);

		builder.setPositiveButton(
				getResources().getString(R.string.update_now_text),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						showUpdateLink();
					}
				});
		builder.setNegativeButton(
				getResources().getString(R.string.maybe_later_text),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// do not show update link
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showUpdateLink() {
		// zh opens the link from getXiaomiStoreLink, other languages the one from
		// getPlayStoreLink; startActivity throws ActivityNotFoundException if no app handles it.
		Intent i = new Intent(Intent.ACTION_VIEW);
		String language = Locale.getDefault().getLanguage();
		if (language.equalsIgnoreCase("zh")) {
			i.setData(Uri.parse(FarmersMarketApplication.getConfigHelper()
					.getXiaomiStoreLink()));
		} else {
			i.setData(Uri.parse(FarmersMarketApplication.getConfigHelper()
					.getPlayStoreLink()));
		}
		startActivity(i);
	}
}
