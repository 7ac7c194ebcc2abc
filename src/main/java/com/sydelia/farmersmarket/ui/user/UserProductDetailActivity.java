/*
 * Shows one product, loaded by the object id in the "ID_IDENTIFIER" extra, and lets a signed-in
 * customer reserve units of it into an open order with the product's vendor. onCreate fetches the
 * product in the background. Its callback fills the views, seeds the local stock count, and then
 * looks up the favorite status and any open order. The async callbacks share mProduct, mOrder,
 * count, isBagFilled and isFollowed. Reserve, favorite and report do nothing while mProduct is
 * null. After each invalidateOptionsMenu call, onPrepareOptionsMenu uses isBagFilled to pick the
 * empty or the filled bag icon.
 */
package com.sydelia.farmersmarket.ui.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMFavoriteProduct;
import com.sydelia.farmersmarket.model.FMOrder;
import com.sydelia.farmersmarket.model.FMOrderItem;
import com.sydelia.farmersmarket.model.FMProduct;
import com.sydelia.farmersmarket.model.FMReportedProduct;
import com.sydelia.farmersmarket.model.FMUser;
import com.sydelia.farmersmarket.ui.vendor.FMReservationDetailActivity;
import com.sydelia.farmersmarket.ui.vendor.VendorMainMenuFragment;
import com.sydelia.farmersmarket.widget.BFFTypefacedTextView;
import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class UserProductDetailActivity extends Activity {

	/**
	 * Shows the price and the remaining/total quantity; only updateQuantityLabel writes to it.
	 */
	BFFTypefacedTextView priceTextView;
	/**
	 * True while an open order with this product's vendor is known; it picks the bag icon and
	 * gates showBag.
	 */
	boolean isBagFilled;
	/**
	 * The customer's order with status ORDER_NOT_MADE for this vendor, or null; onReserve adds
	 * units to it so repeated reserves land in one order.
	 */
	private FMOrder mOrder;
	private FMProduct mProduct;
	/**
	 * Set by checkIfFollowed and by a successful favorite save; it stops addToFavoriteList from
	 * saving another favorite record.
	 */
	private boolean isFollowed;
	private BFFTypefacedTextView productName;
	private Button reserveButton;
	private TextView pickupTextView;
	private BFFTypefacedTextView productSummary;
	private ParseImageView productPreview;
	/**
	 * Local remaining stock, held as a double, shown by updateQuantityLabel and checked by
	 * onReserve.
	 */
	private double count;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_product_detail);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		isFollowed = false;
		isBagFilled = false;

		productName = (BFFTypefacedTextView) findViewById(R.id.textView2);
		priceTextView = (BFFTypefacedTextView) findViewById(R.id.textView3);
		productSummary = (BFFTypefacedTextView) findViewById(R.id.textView4);
		productPreview = (ParseImageView) findViewById(R.id.product_image);
		pickupTextView = (BFFTypefacedTextView) findViewById(R.id.pickupNoteTextView);

		reserveButton = (Button) findViewById(R.id.reserveButton);
		reserveButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
                onReserve();
			}
		});

		// Without this extra nothing is fetched and mProduct stays null, so every action that
		// checks it does nothing.
		String productId = getIntent().getStringExtra("ID_IDENTIFIER");

		if (productId != null) {
			ParseQuery<FMProduct> query = FMProduct.getQuery();

			query.getInBackground(productId, new GetCallback<FMProduct>() {

				public void done(FMProduct product, ParseException e) {
					if (e == null) {
						getActionBar().setTitle(product.getTitle());
						mProduct = product;
						productName.setText(product.getTitle());

						productSummary.setText(product.getDescription());

						FMUser vendor = product.getAuthor();

						String notePreix = getString(R.string.title_activity_vendor_pickup_note) + ":\n";

						// When the vendor has no pickup note the label still shows the prefix
						// alone, e.g. "Label:\n".
						pickupTextView.setText(vendor.getPickupNote() != null ? (notePreix + vendor
								.getPickupNote()) : notePreix);

						// count starts at the server's remaining amount. After that onReserve lowers
						// it locally and checks it for stock.
						count = mProduct.getLeft();
						updateQuantityLabel();

						ParseFile photo = product.getParseFile("photo");
						if (photo != null) {
							Picasso.with(productPreview.getContext()).load(photo.getUrl()).resize(160, 160)
									.into(productPreview);
						} else {
							productPreview.setImageResource(R.drawable.ic_noimage);
						}
						// checkIfFollowed and checkBag both need mProduct, so they can only start
						// once it is set here.
						checkIfFollowed();

						// Anonymous users cannot hold an order, so the bag lookup is skipped for
						// them.
						if (!ParseAnonymousUtils.isLinked(FMUser.currentUser())) {
							checkBag();
						}

					} else {
						getActionBar().setTitle(getResources().getString(R.string.something_wrong_text));
					}

				}

			});
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Does nothing while mProduct and mOrder are null; once loaded, it rechecks the order
		// every time the screen returns to the front.
		checkBag();
		if (mProduct != null) {

			// Refetching resets count to the server value and drops local decrements: with 5 left
			// and 2 reserved, count reads 3 and returns to 5 after this fetch.
			mProduct.fetchInBackground(new GetCallback<ParseObject>() {

				public void done(ParseObject object, ParseException e) {
					if (e == null) {
						count = mProduct.getLeft();
						updateQuantityLabel();
					}

				}
			});
		}
	}

	/**
	 * With a known order it refetches it and keeps it only while it is still ORDER_NOT_MADE;
	 * otherwise it queries for the first such order of the current user with this vendor. A failed
	 * refetch leaves the state as it was.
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
							// The order has moved past ORDER_NOT_MADE, so it is dropped and the
							// next reserve starts a new order.
							mOrder = null;
							isBagFilled = false;
							invalidateOptionsMenu();
						}
					}

				}

			});
		} else {
			if (mProduct != null) {
				ParseQuery<FMOrder> orderQuery = FMOrder.queryForCustomerForVendorWithStatus(FMUser.currentUser(),
						mProduct.getAuthor(), FMOrder.ORDER_NOT_MADE);

				orderQuery.getFirstInBackground(new GetCallback<FMOrder>() {

					public void done(FMOrder order, ParseException e) {
						if (e == null) {
							mOrder = order;
							isBagFilled = true;
							invalidateOptionsMenu();
						} else {
							// getFirstInBackground reports an error when no order matches, so this
							// branch also covers the case of no open order.
							isBagFilled = false;
							invalidateOptionsMenu();
						}

					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Exactly one of the two bag items is visible at a time.
		MenuItem bagIem = menu.findItem(R.id.action_bag);
		bagIem.setVisible(!(isBagFilled));

		MenuItem bagFilledItem = menu.findItem(R.id.action_filled_bag);
		bagFilledItem.setVisible(isBagFilled);

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.user_product_detail_menu_list, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:

			onBackPressed();
			break;

		case R.id.action_bag:
			// This icon only shows while isBagFilled is false, so it only shows a message.
			if (ParseAnonymousUtils.isLinked(FMUser.currentUser()))
				Toast.makeText(this, getString(R.string.please_signup_or_login), Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(this, getString(R.string.empty_bag_text), Toast.LENGTH_SHORT).show();
			break;

		case R.id.action_filled_bag:
			showBag();
			break;

		case R.id.action_reserve:
			Intent i = new Intent(this, FMReservationDetailActivity.class);
			// Passes on the product id this screen received.
			i.putExtra(FMReservationDetailActivity.PRODUCT_OBJECT_ID, getIntent().getStringExtra("ID_IDENTIFIER"));
			startActivity(i);
			overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_right);
			break;

		case R.id.action_favorites:
			addToFavoriteList();

			break;

		case R.id.action_report:
			reportProduct();

			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void addToFavoriteList() {
		// isFollowed may still be false if checkIfFollowed has not returned yet.
		if (!isFollowed) {
			if (ParseAnonymousUtils.isLinked(FMUser.currentUser())) {
				Toast.makeText(this, getString(R.string.please_signup_or_login), Toast.LENGTH_LONG).show();
			} else if (mProduct != null) {

				FMFavoriteProduct fProduct = new FMFavoriteProduct();
				fProduct.setUser(FMUser.currentUser());
				fProduct.setProduct(mProduct);

				fProduct.saveInBackground(new SaveCallback() {

					public void done(ParseException e) {
						if (e == null) {
							// The flag is set only after the save succeeds, so a failed save can
							// be retried.
							isFollowed = true;

							Toast.makeText(getApplicationContext(),
									getResources().getString(R.string.saved_text),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(),
									getResources().getString(R.string.something_wrong_text),
									Toast.LENGTH_SHORT).show();
						}
					}

				});
			}
		} else {
			Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.you_are_following_text),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void checkIfFollowed() {
		if (mProduct != null) {
			ParseQuery<FMFavoriteProduct> query = FMFavoriteProduct.getQuery();
			query.whereEqualTo("user", FMUser.currentUser());
			query.whereEqualTo("product", mProduct);
			query.getFirstInBackground(new GetCallback<FMFavoriteProduct>() {

				public void done(FMFavoriteProduct object, ParseException e) {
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

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	private void reportProduct() {
		if (mProduct != null) {
			// A report is saved each time the item is chosen; on failure nothing is shown.
			FMReportedProduct rProduct = new FMReportedProduct();
			rProduct.setUser(FMUser.currentUser());
			rProduct.setProduct(mProduct);

			rProduct.saveInBackground(new SaveCallback() {

				public void done(ParseException e) {
					if (e == null) {
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.thank_you_text),
								Toast.LENGTH_SHORT).show();
					}

				}
			});
		}
	}

    /**
     * Adds one unit of mProduct to the open order with its vendor, or creates that order. Does
     * nothing until mProduct is loaded.
     */
    private void onReserve() {
        if (ParseAnonymousUtils.isLinked(FMUser.currentUser())) {
            Toast.makeText(this, getString(R.string.please_signup_or_login), Toast.LENGTH_LONG).show();
            return;
        }
        if (mProduct == null)
            return;

        // count is a double, so anything within 0.1 of zero counts as sold out. For example,
        // 0.05 left is out of stock and 0.5 is not. It starts at the last fetched value and each
        // reserved unit lowers it.
        if (Math.abs(count -0) < 0.1)
            Toast.makeText(this, getString(R.string.run_out_of_stock_notice), Toast.LENGTH_SHORT).show();
        else {
            // Only count and its label change here; the server's remaining amount is left as it is.
            count--;
            updateQuantityLabel();

            FMOrderItem orderItem = new FMOrderItem();
            orderItem.setProduct(mProduct);
            // A new line starts at 1.0; when the product is already in the order, a line with the
            // old quantity plus one replaces it, so 2.0 becomes 3.0.
            orderItem.setQuantity(1.0);

            if (mOrder != null) {

                ArrayList<FMOrderItem> items = mOrder.getOrderItems();
                if (indexOfItem(items) >= 0) {

                    int i = indexOfItem(items);
                    FMOrderItem item = items.get(i);

                    orderItem.setQuantity(item.getQuantity() + 1.0);

                    // The old item is swapped for orderItem rather than changed in place.
                    items.set(i, orderItem);

                } else {
                    items.add(orderItem);
                }

                mOrder.setOrderItems(items);
                // Called after the items are set, so the total reflects the updated list.
                mOrder.setTotalAmount();

            } else {

                ArrayList<FMOrderItem> orderItems = new ArrayList<FMOrderItem>();

                mOrder = new FMOrder();
                orderItems.add(orderItem);
                mOrder.setCustomer(FMUser.currentUser());
                mOrder.setVendor(mProduct.getAuthor());
                mOrder.setOrderStatus(FMOrder.ORDER_NOT_MADE);
                mOrder.setNote("");
                mOrder.setOrderItems(orderItems);
                mOrder.setTotalAmount();

                // Anyone may read the order; only the customer and the vendor may write it.
                ParseACL acl = new ParseACL();
                acl.setPublicReadAccess(true);
                acl.setWriteAccess(FMUser.currentUser(), true);
                acl.setWriteAccess(mProduct.getAuthor(), true);

                mOrder.setACL(acl);
            }
            // One save covers both an updated existing order and a newly built one; on success the
            // filled bag icon is shown.
            mOrder.saveInBackground(new SaveCallback() {

                public void done(ParseException e) {
                    if (e == null) {
                        isBagFilled = true;
                        invalidateOptionsMenu();
                        Toast.makeText(getApplicationContext(), getString(R.string.saved_text), Toast.LENGTH_SHORT)
                                .show();

                        updateQuantityLabel();
                    } else {
                        Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }

                }
            });

        }
    }

    /**
     * Checks run in order: anonymous user, no open order, incomplete contact info (redirects to
     * the contact screen), and only then the order detail for mOrder.
     */
    private void showBag() {
        if (ParseAnonymousUtils.isLinked(FMUser.currentUser())) {
            Toast.makeText(this, getString(R.string.please_signup_or_login), Toast.LENGTH_LONG).show();
            return;
        } else if (!isBagFilled) {
            Toast.makeText(this, getString(R.string.empty_bag_text), Toast.LENGTH_SHORT).show();
            return;
        } else if (FMUser.currentUser().needFullInfo()) {

            Toast.makeText(this, getString(R.string.need_full_info_text), Toast.LENGTH_SHORT).show();

            Intent i = new Intent(this, UserContactInfoActivity.class);
            startActivity(i);
            overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_right);
            return;
        } else {
            Intent i = new Intent(this,
                    FMOrderDetailActivity.class);
            i.putExtra(UserProductListActivity.ORDER_ID_IDENTIFIER, mOrder.getObjectId());
            // Opens the order detail with the vendor flag false.
            i.putExtra(VendorMainMenuFragment.VENDOR_IDENTIFIER, false);
            startActivity(i);
            overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_right);
        }

    }

    /**
     * Scans linearly and compares object ids ignoring case; returns the first matching index or -1
     * when the product is not in the list.
     */
    private int indexOfItem(ArrayList<FMOrderItem> items) {
        int index = -1;
        for (int i = 0; i < items.size(); i++) {
            FMOrderItem item = items.get(i);

            FMProduct product = item.getProduct();

            if (mProduct.getObjectId().equalsIgnoreCase(product.getObjectId())) {
                index = i;
                break;
            }
        }

        return index;
    }

    private void updateQuantityLabel() {
        // String.valueOf prints count with a decimal, so a price text P, 3 left and a quantity of
        // 10 give "P, 3.0/10".
        priceTextView.setText(mProduct.getFriendlyPrice() + ", " + String.valueOf(count) + "/" + mProduct.getQuantity());
    }
}
