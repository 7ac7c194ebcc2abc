/*
 * Shows one vendor's details as a header above a paginated list of that vendor's reviews.
 * onCreateView finds the list, and onActivityCreated then adds the header and fetches the vendor
 * named by "ID_IDENTIFIER" in the activity's intent, including its markets. When the vendor
 * arrives, the callback fills the header, wires phone, email, website and address taps to outside
 * apps, and only then creates the reviews adapter. Menu actions close the screen, reload the
 * reviews or open the review screen, and onResume reloads the reviews so a newly saved one appears
 * on return.
 */
package com.sydelia.farmersmarket.ui.user;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMUser;
import com.sydelia.farmersmarket.ui.vendor.VendorReviewsAdapter;
import com.parse.GetCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseImageView;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import java.util.Locale;

public class UserVendorFragment extends Fragment {

	/**
	 * Kept to be passed on to the review screen under the same extra key.
	 */
	private String vendorId;
	/**
	 * Null until the vendor loads. The click handlers that use it are attached only after it is
	 * set.
	 */
	FMUser mVendor;
	private ListView mReviewsListView;
	/**
	 * Null until the vendor loads, which is why onResume and updateReviewList check it.
	 */
	VendorReviewsAdapter mReviewsAdapt;
	private ParseImageView iconImage;
	private TextView mMarketCountTextView;
	private TextView mBusinessTypeTextView;
	private TextView mOwnerTV;
	private TextView mBusinessTV;
	private TextView mPhoneTV;
	private TextView mEmailTV;
	private TextView mWebsiteTV;
	private TextView mAddressTV;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		

		// Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
		setHasOptionsMenu(true);

	}

	/**
	 * Runs after onCreateView, so mReviewsListView is already set when the header is added.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		LinearLayout header = (LinearLayout) getActivity()
				.getLayoutInflater()
				.inflate(R.layout.user_vendor_detail_header,
						null);
		
		iconImage = (ParseImageView) header
				.findViewById(R.id.vendor_icon);

		mMarketCountTextView = (TextView) header
				.findViewById(R.id.market_name);
		mBusinessTypeTextView = (TextView) header
				.findViewById(R.id.businessTypeEdit);
		mOwnerTV = (TextView) header.findViewById(R.id.ownerEdit);
		mBusinessTV = (TextView) header.findViewById(R.id.businessEdit);
		mPhoneTV = (TextView) header.findViewById(R.id.phoneEdit);
		mEmailTV = (TextView) header.findViewById(R.id.emailEdit);
		mWebsiteTV = (TextView) header.findViewById(R.id.websiteEdit);
		mAddressTV = (TextView) header.findViewById(R.id.addressEdit);

		
		// The header is added before any adapter is set. On older Android versions, adding a
		// header after setAdapter throws.
		mReviewsListView.addHeaderView(header);
		Bundle extras = getActivity().getIntent().getExtras();
		// The starting intent must carry extras, or getExtras returns null and this call fails.
		vendorId = extras.getString("ID_IDENTIFIER");
		
		ParseQuery<ParseUser> query = FMUser.getQuery();
		//By default parse queries to only the top level.
		//If there are child objects then use include key to get the nested child details.
		query.include("markets");

		// Every header field is filled only once the vendor loads. On error a toast says so, a debug
		// log is written and the list gets no adapter.
		query.getInBackground(vendorId, new GetCallback<ParseUser>() {
			public void done(ParseUser object, ParseException e) {
				// The user may have left the screen while the vendor loaded.
				if (!isAdded()) return;
				// The header fields are filled here only when the fetch succeeded.
				if (e == null) {
					
					mVendor = (FMUser) object;	
					 
					mBusinessTV.setText(mVendor.getCompany());
					// OR-ing the underline flag keeps the view's other paint flags.
					mBusinessTV.setPaintFlags(mBusinessTV.getPaintFlags()
							| Paint.UNDERLINE_TEXT_FLAG);

					getActivity().getActionBar().setTitle(mVendor.getCompany());

					mOwnerTV.setText(mVendor.getContactName());
					mOwnerTV.setPaintFlags(mOwnerTV.getPaintFlags()
							| Paint.UNDERLINE_TEXT_FLAG);

					mPhoneTV.setText(mVendor.getReadablePhoneNumber());
					mPhoneTV.setPaintFlags(mPhoneTV.getPaintFlags()
							| Paint.UNDERLINE_TEXT_FLAG);
					// Tapping the phone number opens a message to that number, not a call.
					mPhoneTV.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							callOrText();
						}
					});

					mEmailTV.setText(mVendor.getContactEmail());
					mEmailTV.setPaintFlags(mEmailTV.getPaintFlags()
							| Paint.UNDERLINE_TEXT_FLAG);
					mEmailTV.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							emailSeller();
						}
					});

					mWebsiteTV.setText(mVendor.getWebsite());
					mWebsiteTV.setPaintFlags(mWebsiteTV.getPaintFlags()
							| Paint.UNDERLINE_TEXT_FLAG);
					mWebsiteTV.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							visitWebsite();
						}
					});

					mBusinessTypeTextView.setText(mVendor.getTypesString());
					mAddressTV.setText(mVendor.getReadableAddress());
					mAddressTV.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							showGoogleMap();
						}
					});
					mAddressTV.setPaintFlags(mWebsiteTV.getPaintFlags()
							| Paint.UNDERLINE_TEXT_FLAG);

					ParseFile photoFile = mVendor.getPhotoFile();
					if (photoFile != null) {
						iconImage.setVisibility(View.VISIBLE);
						Picasso.with(iconImage.getContext())
								.load(photoFile.getUrl()).resize(120, 120)
								.into(iconImage);
					} else {
						iconImage
								.setImageResource(R.drawable.ic_noimage);
					}

					// Created only after the vendor is known, since the adapter's query needs the
					// vendor. The application context outlives this fragment.
					mReviewsAdapt = new VendorReviewsAdapter(getActivity()
							.getApplicationContext(), mVendor);

					// Autoload queries as soon as the adapter is attached to the list, and
					// pagination fetches reviews page by page.
					mReviewsAdapt.setAutoload(true);
					mReviewsAdapt.setPaginationEnabled(true);
					mReviewsListView.setAdapter(mReviewsAdapt);
					mReviewsListView.setClickable(false);

				} else {

					Toast.makeText(getActivity().getApplicationContext(),
							getString(R.string.something_wrong_text), Toast.LENGTH_SHORT).show();
					// String.valueOf turns a null message into the text "null" so the log call
					// always gets a string.
					Log.d("", String.valueOf(e.getLocalizedMessage()));
				}

			}
		});

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle SavedInstanceState) {

		// Not attached here; the fragment manager adds the returned view to the container.
		View v = inflater.inflate(R.layout.fragment_user_vendor, parent, false);

		mReviewsListView = (ListView) v.findViewById(R.id.reviewList);

		return v;

	}

	private void callOrText() {
		// An sms: URI with ACTION_VIEW opens a messaging app addressed to the vendor's number.
		Uri number = Uri.fromParts("sms", mVendor.getReadablePhoneNumber(),
				null);
		Intent smsIntent = new Intent(Intent.ACTION_VIEW, number);
		startActivity(smsIntent);
		getActivity().overridePendingTransition(R.anim.slide_out_left,
				R.anim.slide_in_right);

	}

	private void emailSeller() {

		// SENDTO with a mailto URI limits the choices to email apps, and the chooser lets the user
		// pick one.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
				"mailto", mVendor.getContactEmail(), null));
		String subject = getString(R.string.mail_subject_title_text);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

		startActivity(Intent.createChooser(emailIntent,
				getString(R.string.sending_text)));
	}

	private void visitWebsite() {
		String url = mVendor.getWebsite();

		if (!url.startsWith("http://") && !url.startsWith("https://"))
			url = "http://" + url;

		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
		getActivity().overridePendingTransition(R.anim.slide_out_left,
				R.anim.slide_in_right);
	}

	private void showGoogleMap() {
		ParseGeoPoint geoPoint = mVendor.getLocation();
		// A vendor without a stored location makes the address tap do nothing.
		if (null != geoPoint) {

			// Locale.ENGLISH keeps a dot as the decimal separator, so coordinates do not come out
			// with commas on devices set to a comma locale.
			String uri = String.format(Locale.ENGLISH,
					"http://maps.google.com/maps?&daddr=%f,%f (%s)",
					geoPoint.getLatitude(), geoPoint.getLongitude(),
					getString(R.string.seller_location_text));

			Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse(uri));
			// Tries the Google Maps app first. If it is missing, any app that can view the URI is
			// tried, and if none can, a toast asks the user to install one.
			intent.setClassName("com.google.android.apps.maps",
					"com.google.android.maps.MapsActivity");
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				try {
					Intent unrestrictedIntent = new Intent(
							android.content.Intent.ACTION_VIEW,
							Uri.parse(uri));
					startActivity(unrestrictedIntent);
				} catch (ActivityNotFoundException innerEx) {
					Toast.makeText(
							getActivity().getApplicationContext(),
							getString(R.string.install_map_application_text),
							Toast.LENGTH_LONG).show();
				}
			}

		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads the reviews when returning, e.g. from the review screen, so a review just saved
		// shows up.
		if (mReviewsAdapt != null) {
			mReviewsAdapt.loadObjects();
			mReviewsListView.setAdapter(mReviewsAdapt);
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		getActivity().getMenuInflater().inflate(R.menu.user_vendor_detail_menu_list, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			// Home runs this fragment's onBackPressed, which finishes the hosting activity.
			onBackPressed();
			break;
		case R.id.action_refresh:
			updateReviewList();
			break;
		case R.id.action_review:
			onReview();
			break;

		}
		

		

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Anonymous users only get a toast asking them to sign in. Others open the review screen with
	 * this vendor's id.
	 */
	private void onReview() {
		// if anonymous user, ask him to register/sign in if he wants to review
		// this vendor

		if (ParseAnonymousUtils.isLinked(FMUser.getCurrentUser()))
			Toast.makeText(
					getActivity().getApplicationContext(),
					getResources().getText(
							R.string.action_sign_in_register), Toast.LENGTH_LONG).show();
		else {
			Intent i = new Intent(getActivity().getApplicationContext(),
					UserReviewActivity.class);
			i.putExtra("ID_IDENTIFIER", vendorId);
			startActivity(i);
			getActivity().overridePendingTransition(R.anim.slide_out_left,
					R.anim.slide_in_right);

		}

	}

	public void onBackPressed() {

		// Reports a cancelled result to any caller before the activity finishes.
		getActivity().setResult(Activity.RESULT_CANCELED);
		getActivity().finish();
		getActivity().overridePendingTransition(R.anim.slide_in_left,
				R.anim.slide_out_right);

	}

	/**
	 * Re-runs the reviews query, doing nothing if the vendor has not loaded yet.
	 */
	private void updateReviewList() {

		if (mReviewsAdapt != null) {
			mReviewsAdapt.loadObjects();
			mReviewsListView.setAdapter(mReviewsAdapt);
		}
	}

}
