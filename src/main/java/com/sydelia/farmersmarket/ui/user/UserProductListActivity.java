/*
 * Lists one vendor's products for a customer; the vendor's object id arrives in the
 * "ID_IDENTIFIER" extra. onCreate adds a header row and fetches the vendor. Only when that fetch
 * succeeds are the paginated adapter, the favorite check, the open-order check and the vendor
 * message set up. Tapping a product opens UserProductDetailActivity with the product id under the
 * same extra key. The customer's open order with the vendor is tracked in mOrder and isBagFilled,
 * which choose between the filled and the empty bag icon.
 */
package com.sydelia.farmersmarket.ui.user;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMOrder;
import com.sydelia.farmersmarket.model.FMProduct;
import com.sydelia.farmersmarket.model.FMReportedVendor;
import com.sydelia.farmersmarket.model.FMUser;
import com.sydelia.farmersmarket.model.FavoriteVendor;
import com.sydelia.farmersmarket.ui.vendor.VendorProductListAdapter;
import com.parse.GetCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

public final class UserProductListActivity extends ListActivity {
	private VendorProductListAdapter productsAdapter;
	TextView header;
	private String mVendorId;
	boolean isBagFilled;
	boolean isFollowed;
	FMUser mVendor;
	FMOrder mOrder;
    /**
     * Key for order ids sent to FMOrderDetailActivity; it has the same text as the key used here
     * for vendor and product ids.
     */
    public static String ORDER_ID_IDENTIFIER = "ID_IDENTIFIER";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isFollowed = false;
		isBagFilled = false;

        getActionBar().setDisplayHomeAsUpEnabled(true);

		mVendorId = getIntent().getStringExtra("ID_IDENTIFIER");
		// A missing or empty id loads nothing: there is no adapter and mVendor stays null.
		if (mVendorId != null && mVendorId.length() > 0 ) {
			
			// The header is added right away, before the adapter is set in the callback, because
			// ListView expects header views before an adapter on older Android versions.
			header = (TextView) getLayoutInflater().inflate(R.layout.vendor_header, null);  
	        getListView().addHeaderView(header, null, false);      
			ParseQuery<ParseUser> query = FMUser.getQuery();
			query.getInBackground(mVendorId, new GetCallback<ParseUser>() {

				public void done(ParseUser vendor, ParseException e) {
					if (e == null) {
						if (vendor != null) {
							mVendor = (FMUser) vendor;
							getActionBar().setTitle(mVendor.getCompany());
							
							// Built only here, because the adapter is constructed with the fetched
							// vendor.
							productsAdapter = new VendorProductListAdapter(getApplicationContext(), mVendor, true);
							setListAdapter(productsAdapter);
							productsAdapter.setAutoload(true);
							productsAdapter.setPaginationEnabled(true);
							
							checkIfFollowed();

							// Anonymous users cannot hold an order, so the bag lookup is skipped.
							if (!ParseAnonymousUtils.isLinked(FMUser.currentUser())) {
								checkBag();
							}
							
							if (mVendor.getVendorMessage() != null && mVendor.getVendorMessage().length() > 0) {
								header.setText(mVendor.getVendorMessage());
								header.setTextSize(13.0f);
							} else
								getListView().removeHeaderView(header);
							
						}
					}
					

				}
			});
		}
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemAtPosition accounts for the header row, which was added as not
				// selectable.
				FMProduct product = (FMProduct) getListView().getItemAtPosition(position);
				String productId = product.getObjectId();
				
				Intent i = new Intent(getApplicationContext(), UserProductDetailActivity.class);
				i.putExtra("ID_IDENTIFIER", productId);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				
			}
		});

	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		MenuItem bagIem = menu.findItem(R.id.action_bag);
		bagIem.setVisible(!(isBagFilled));

		MenuItem bagFilledItem = menu.findItem(R.id.action_filled_bag);
		bagFilledItem.setVisible(isBagFilled);

		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.user_products_menu_list, menu);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_refresh:
			updateProductList();
			
			break;
		
		case R.id.action_bag:
			if (ParseAnonymousUtils.isLinked(FMUser.currentUser()))
				Toast.makeText(this, getString(R.string.please_signup_or_login), Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(this, getString(R.string.empty_bag_text), Toast.LENGTH_SHORT).show();
			break;
		
		case R.id.action_filled_bag:
			showBag();
			break;
			
		case R.id.action_favorites:
			addToFavorite();
			
			break;
			
		case R.id.action_report:
			reportVendor();

			break;
							
			
		case R.id.action_view_vendor:
			viewVendorDetail();
			break;
			
		default:
			showBag();
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Rechecks the open order and reloads products each time the screen returns;
		// productsAdapter is null until the vendor fetch succeeds.
		checkBag();

		if (productsAdapter != null)
			productsAdapter.loadObjects();
	}
	
	/**
	 * With a known order it refetches it and clears it once it is no longer ORDER_NOT_MADE;
	 * otherwise it queries for the first open order with mVendor, and any query error, including
	 * no match, marks the bag empty.
	 */
	private void checkBag() {
		if (mOrder != null) {
			mOrder.fetchInBackground(new GetCallback<ParseObject>() {

				public void done(ParseObject object, ParseException e) {
					if (e == null) {
						mOrder = (FMOrder) object;
						if (mOrder.getOrderStatus() == FMOrder.ORDER_NOT_MADE) {
							isBagFilled = true;
							invalidateOptionsMenu();
						} else {
							mOrder = null;
							isBagFilled = false;
							invalidateOptionsMenu();
						}
					}

				}

			});
		} else {
			ParseQuery<FMOrder> orderQuery = FMOrder.queryForCustomerForVendorWithStatus(FMUser.currentUser(),
					mVendor, FMOrder.ORDER_NOT_MADE);

			orderQuery.getFirstInBackground(new GetCallback<FMOrder>() {

				public void done(FMOrder order, ParseException e) {
					if (e == null) {
						mOrder = order;
						isBagFilled = true;
						invalidateOptionsMenu();
					} else {
						isBagFilled = false;
						invalidateOptionsMenu();
					}

				}
			});
		}
	}
	
	private void reportVendor() {
		if (mVendor != null) {
            FMReportedVendor rVendor = new FMReportedVendor();
			rVendor.setVendor(mVendor);
			rVendor.setUser(FMUser.currentUser());

			rVendor.saveInBackground(new SaveCallback() {

				public void done(ParseException e) {
					if (e == null) {
						// Shown only on a successful save; a failure shows nothing.
						showToast("We have received your report. Thank you!");
					}

				}
			});
			
		}
	}
	
	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
	
	private void updateProductList() {
		if (productsAdapter != null) {
			productsAdapter.loadObjects();
			// Sets the same adapter again after starting the reload.
			setListAdapter(productsAdapter);
		}
	}
	
	private void addToFavorite() {
		// Saves only when no favorite is known and the vendor has loaded; isFollowed becomes true
		// only after the save succeeds.
		if (!isFollowed && mVendor != null) {
				FavoriteVendor fVendor = new FavoriteVendor();
				fVendor.setUser(ParseUser.getCurrentUser());
				fVendor.setVendor(mVendor);
				
				fVendor.saveInBackground(new SaveCallback() {

					public void done(ParseException e) {
						if (e == null) {
							isFollowed = true;
							Toast.makeText(getApplicationContext(), "Saved",
									Toast.LENGTH_SHORT).show();
						}

					}

				});
			
		} else {
			Toast.makeText(getApplicationContext(),
					"You have already followed this vendor", Toast.LENGTH_SHORT)
					.show();
		}
	}

	private void viewVendorDetail() {
		Intent i = new Intent(this, UserVendorDetailActivity.class);
        // Passes on the vendor id this screen received.
        i.putExtra("ID_IDENTIFIER", mVendorId);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	
	private void checkIfFollowed() {
		if (mVendor != null) {
			ParseQuery<FavoriteVendor> query = FavoriteVendor.getQuery();
			query.whereEqualTo("user", ParseUser.getCurrentUser());
			query.whereEqualTo("vendor", mVendor);
			query.getFirstInBackground(new GetCallback<FavoriteVendor>() {

				public void done(FavoriteVendor object, ParseException e) {
					// Any error, including no matching record, counts as not followed.
					if (e == null) {
						isFollowed = true;
					} else {
						isFollowed = false;
					}

				}
			});
		}
	}

    /**
     * Unlike the product screen, this checks only for an anonymous user, with no contact-info
     * check and no vendor flag extra.
     */
    private void showBag() {
        if (ParseAnonymousUtils.isLinked(FMUser.currentUser())) {
            Toast.makeText(this, getString(R.string.please_signup_or_login), Toast.LENGTH_SHORT).show();
            return;
        } else {
										
			Intent i = new Intent(this,
					FMOrderDetailActivity.class);
			i.putExtra(ORDER_ID_IDENTIFIER, mOrder.getObjectId());
			startActivity(i);
			overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_right);
		}
		

	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Finishes and applies the reverse slide, mirroring the animation used when opening
		// screens.
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
