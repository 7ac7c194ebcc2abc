/*
 * Shows the signed-in user's account menu as an icon list built from user_account_array and ICONS.
 * Each tapped position is routed to a screen, to a dialog of orders or reservations, or to
 * sign-out. The isMarketAdmin flag is read in onActivityCreated and kept for onListItemClick,
 * because an admin's list has an extra row at index MENU_SIGN_OUT that moves sign-out one place
 * down. Orders and reservations share showList, which fills an AlertDialog from a
 * ParseQueryAdapter and opens the tapped row's detail screen with its object id and a
 * customer-side flag.
 */
package com.sydelia.farmersmarket.ui.user;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMUser;
import com.sydelia.farmersmarket.model.IconItem;
import com.sydelia.farmersmarket.ui.favorite.FavoriteMarketListActivity;
import com.sydelia.farmersmarket.ui.favorite.FavoriteProductListActivity;
import com.sydelia.farmersmarket.ui.favorite.FavoriteVendorListActivity;
import com.sydelia.farmersmarket.ui.manager.BFFMarketManagerActivity;
import com.sydelia.farmersmarket.ui.vendor.FMReservationDetailActivity;
import com.sydelia.farmersmarket.ui.vendor.VendorMainMenuFragment;
import com.parse.ParseObject;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

import java.util.ArrayList;

/**
 * The account screen: one row per entry of user_account_array, each opening its screen. A market
 * manager gets one more row, the market they manage, just before sign out.
 */
public class UserAccountFragment extends ListFragment {

	// Icons in the order of user_account_array.
	private static final int[] ICONS = { R.drawable.ic_account_box_grey600_36dp,
			R.drawable.ic_credit_card_grey600_36dp, R.drawable.ic_redeem_grey600_36dp,
			R.drawable.ic_turned_in_not_grey600_36dp, R.drawable.ic_domain_grey600_36dp,
			R.drawable.ic_home_grey600_36dp, R.drawable.ic_favorite_grey600_36dp,
			R.drawable.ic_exit_to_app_grey600_36dp };
	/**
	 * Index 7 is sign-out's place in user_account_array. For an admin, the managed-market row is
	 * inserted at this index, so position 7 becomes that row and sign-out moves to 8.
	 */
	private static final int MENU_SIGN_OUT = 7;
	private boolean isMarketAdmin;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.user_account_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String[] titles = getResources().getStringArray(R.array.user_account_array);
		ArrayList<IconItem> items = new ArrayList<IconItem>();
		for (int i = 0; i < titles.length; i++) {
			// ICONS has eight entries, so user_account_array may hold at most eight titles.
			items.add(new IconItem(ICONS[i], titles[i]));
		}
		isMarketAdmin = FMUser.currentUser().getIsMarketAdmin();
		if (isMarketAdmin) {
			// add(index, item) inserts before the current element 7 and shifts sign-out to 8. It
			// needs at least seven rows already in the list, or it throws
			// IndexOutOfBoundsException.
			items.add(MENU_SIGN_OUT, new IconItem(R.drawable.ic_business_grey600_36dp, getString(R.string.managed_market_text)));
		}
		setListAdapter(new ItemAdapter(getActivity(), R.layout.account_list_item, items));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The title is read from the tapped list item, so a dialog is headed by the same text as
		// its row.
		String title = ((IconItem) l.getItemAtPosition(position)).title;
		switch (position) {
		case 0:
			start(UserContactInfoActivity.class);
			break;
		case 1:
			start(UserPaymentMethodsActivity.class);
			break;
		case 2:
			showList(title, new UserOrderListAdapter(getActivity()),
					FMOrderDetailActivity.class, UserProductListActivity.ORDER_ID_IDENTIFIER);
			break;
		case 3:
			showList(title, new UserReservationAdapter(getActivity()),
					FMReservationDetailActivity.class, FMReservationDetailActivity.RESERVATION_OBJECT_ID);
			break;
		case 4:
			start(FavoriteMarketListActivity.class);
			break;
		case 5:
			start(FavoriteVendorListActivity.class);
			break;
		case 6:
			start(FavoriteProductListActivity.class);
			break;
		// Takes position 7 and up. For an admin, 7 is the managed market and 8 is sign-out; for
		// anyone else, 7 is sign-out.
		default:
			if (isMarketAdmin && position == MENU_SIGN_OUT) {
				start(BFFMarketManagerActivity.class);
			} else {
				// The next current user is a new anonymous one: the visitor, on a new main screen.
				ParseUser.logOut();
				Intent i = new Intent(getActivity(), UserMainActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		}
	}

	/**
	 * Every plain screen opens with the same slide animation, which is applied right after
	 * startActivity.
	 */
	private void start(Class<?> screen) {
		startActivity(new Intent(getActivity(), screen));
		getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	// The customer's orders or reservations in a dialog; a row opens its detail screen as the customer.
	private void showList(String title, final ParseQueryAdapter<? extends ParseObject> adapter,
			final Class<?> detail, final String idKey) {
		new AlertDialog.Builder(getActivity()).setTitle(title)
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(getActivity(), detail);
						// which is the dialog row index and matches the adapter position, so
						// getItem(which) is the tapped order or reservation.
						i.putExtra(idKey, adapter.getItem(which).getObjectId());
						// false opens the detail screen in the customer's role;
						// VendorMainMenuFragment sends true under the same key.
						i.putExtra(VendorMainMenuFragment.VENDOR_IDENTIFIER, false);
						startActivity(i);
					}
				}).show();
	}
}
