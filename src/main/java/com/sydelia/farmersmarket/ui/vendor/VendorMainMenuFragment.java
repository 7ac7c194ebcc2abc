/*
 * Builds the vendor's menu from my_business_array, with ICONS matched by index, and dispatches
 * taps by position. Most rows start the activity in SCREENS at the same index. Row 1 first queries
 * the vendor's FMAccess to pass a free-plan flag to the product list, and rows 2 and 3 open a
 * dialog of the vendor's orders or reservations. The titles field, filled in onActivityCreated,
 * also heads those dialogs. All navigation goes through show, which applies the slide animation.
 */
package com.sydelia.farmersmarket.ui.vendor;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMAccess;
import com.sydelia.farmersmarket.model.FMUser;
import com.sydelia.farmersmarket.model.IconItem;
import com.sydelia.farmersmarket.ui.user.FMOrderDetailActivity;
import com.sydelia.farmersmarket.ui.user.ItemAdapter;
import com.sydelia.farmersmarket.ui.user.UserOrderListAdapter;
import com.sydelia.farmersmarket.ui.user.UserProductListActivity;
import com.sydelia.farmersmarket.ui.user.UserReservationAdapter;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;

import java.util.ArrayList;

/**
 * A vendor's dashboard: one row of my_business_array per screen of the shop. Orders and
 * reservations are listed in a dialog.
 */
public class VendorMainMenuFragment extends ListFragment {
    /**
     * Boolean extra for detail screens: true when opened from this menu, false when opened from
     * the customer's account screen.
     */
    public static final String VENDOR_IDENTIFIER = "VENDOR_IDENTIFIER";
    /**
     * Boolean extra for VendorProductListActivity: true when the vendor is on the free plan or the
     * plan could not be read.
     */
    public static final String PLAN_IDENTIFIER = "PLAN_IDENTIFIER";

    // Same order as my_business_array; rows 1 to 3 are handled in onListItemClick.
    private static final int[] ICONS = {R.drawable.ic_store_grey600_36dp, R.drawable.ic_list_grey600_36dp,
            R.drawable.ic_receipt_grey600_36dp, R.drawable.ic_turned_in_not_grey600_36dp,
            R.drawable.ic_speaker_notes_grey600_36dp, R.drawable.ic_domain_grey600_36dp,
            R.drawable.ic_announcement_grey600_36dp, R.drawable.ic_mail_grey600_36dp,
            R.drawable.ic_star_rate_grey600_36dp};
    /**
     * Parallel to ICONS. The null entries sit at rows 1 to 3, which the switch handles before
     * default, so only positions 0 and 4 to 8 read this array.
     */
    private static final Class<?>[] SCREENS = {VendorInfoActivity.class, null, null, null,
            VendorPickupNoteActivity.class, VendorPresenceConfigurationActivity.class,
            VendorPromoteConfigurationActivity.class, VendorNotificationListActivity.class,
            VendorReviewsActivity.class};

    private String[] titles;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        titles = getResources().getStringArray(R.array.my_business_array);
        ArrayList<IconItem> items = new ArrayList<IconItem>();
        // ICONS and SCREENS have nine entries, so my_business_array may hold at most nine titles.
        for (int i = 0; i < titles.length; i++)
            items.add(new IconItem(ICONS[i], titles[i]));
        setListAdapter(new ItemAdapter(getActivity(), R.layout.vendor_menu_list, items));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        FMUser vendor = FMUser.currentUser();
        switch (position) {
            case 1:
                // Anything but a found paid plan keeps the free plan's product limit.
                ParseQuery<FMAccess> query = FMAccess.queryForVendor(vendor);
                // NETWORK_ONLY bypasses the query cache, so the plan is read from the server each
                // time.
                query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
                query.getFirstInBackground(new GetCallback<FMAccess>() {
                    public void done(FMAccess access, ParseException e) {
                        Intent i = new Intent(getActivity(), VendorProductListActivity.class);
                        // e is tested first, so access is dereferenced only after a successful
                        // query. A failure, including finding no row, short-circuits to true.
                        i.putExtra(PLAN_IDENTIFIER, e != null || access.getPlan() == FMAccess.PAYMENT_FREE);
                        show(i);
                    }
                });
                break;
            case 2:
                showList(titles[position], new UserOrderListAdapter(getActivity(), vendor),
                        FMOrderDetailActivity.class, UserProductListActivity.ORDER_ID_IDENTIFIER);
                break;
            case 3:
                showList(titles[position], new UserReservationAdapter(getActivity(), vendor),
                        FMReservationDetailActivity.class, FMReservationDetailActivity.RESERVATION_OBJECT_ID);
                break;
            default:
                show(new Intent(getActivity(), SCREENS[position]));
        }
    }

    // The vendor's orders or reservations in a dialog; a row opens its detail screen as the vendor.
    private void showList(String title, final ParseQueryAdapter<? extends ParseObject> adapter,
            final Class<?> detail, final String idKey) {
        new AlertDialog.Builder(getActivity()).setTitle(title).setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(getActivity(), detail);
                i.putExtra(idKey, adapter.getItem(which).getObjectId());
                i.putExtra(VENDOR_IDENTIFIER, true);
                show(i);
            }
        }).show();
    }

    /**
     * Starts the intent and applies the same slide-in-from-right transition for every screen
     * opened from this menu.
     */
    private void show(Intent i) {
        startActivity(i);
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
