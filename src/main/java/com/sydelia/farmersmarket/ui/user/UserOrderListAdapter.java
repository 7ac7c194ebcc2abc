/*
 * Lists orders in Parse query adapter rows, with the query chosen at construction: either every
 * order of the current user as customer, or the made orders of a given vendor. Each row shows the
 * order number, the other party, the total, the date, a note icon, the order type and a status
 * text coloured by status code. Every visible element is set in both branches, so recycled rows
 * carry nothing over.
 */
package com.sydelia.farmersmarket.ui.user;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMOrder;
import com.sydelia.farmersmarket.model.FMUser;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;

public class UserOrderListAdapter extends ParseQueryAdapter<FMOrder> {
    /**
     * Used for the string and colour lookups in each row.
     */
    private Context mContext;

    public UserOrderListAdapter(Context context) {
        // The factory builds the query anew on each load and reads the current user at that time.
        super(context, new QueryFactory<FMOrder>() {
            public ParseQuery<FMOrder> create() {
                ParseQuery<FMOrder> query = FMOrder.queryForCustomerWithAllOrder(FMUser.currentUser());
                return query;
            }
        });
        mContext = context;
    }

    public UserOrderListAdapter(Context context, final FMUser vendor) {
        // The vendor is captured and reused for every later reload.
        super(context, new QueryFactory<FMOrder>() {
            public ParseQuery<FMOrder> create() {
                ParseQuery<FMOrder> query = FMOrder.queryForVendorWithMadeOrder(vendor);
                return query;
            }
        });
        mContext = context;
    }

    @Override
    public View getItemView(FMOrder order, View v, ViewGroup parent) {
        // Reuses the recycled row when one is given and inflates the reservation layout otherwise.
        if (v == null) {
            v = View.inflate(getContext(), R.layout.reservation_list_item, null);
        }

        super.getItemView(order, v, parent);

        TextView orderIdTV = (TextView) v.findViewById(R.id.productName);
        orderIdTV.setText(String.valueOf(order.getOrderNo()));
    
        TextView nameTextView = (TextView) v.findViewById(R.id.vendorName);
        // The vendor decides which party the name view shows.
        FMUser vendor = order.getVendor();

        TextView quantityTextView = (TextView) v.findViewById(R.id.quantityLabel);
        quantityTextView.setText(order.readableTotalAmount());

        // if the current user is the vendor display the customer email
        // ow vendor company name
        if (vendor.getObjectId().equalsIgnoreCase(FMUser.getCurrentUser().getObjectId())) {
            FMUser customer = order.getCustomer();
            nameTextView.setText(customer.getEmail());
        } else {
            nameTextView.setText(vendor.getCompany());
        }

        // The note must be non-null. A reused row hides the icon again for an empty note.
        if (order.getNote().length() > 0) {
            ImageView imageView = (ImageView) v.findViewById(R.id.noteImageView);
            imageView.setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.noteImageView).setVisibility(View.GONE);
        }

        TextView dateTextView = (TextView) v.findViewById(R.id.dateLabel);
        String dateLabel = order.readableDateFormat();
        dateTextView.setText(dateLabel);

        TextView typeTextView = (TextView) v.findViewById(R.id.typeLabel);
        String typeText;
        if (order.getOrderType() == FMOrder.ORDER_RESERVATION) {
            typeText = mContext.getString(R.string.reservation_text);
            // a reused row drops the purchase colour: the date label keeps the layout's colour
            typeTextView.setTextColor(((TextView) v.findViewById(R.id.dateLabel)).getTextColors());
        } else {
            typeText = mContext.getString(R.string.purchase_text);
            typeTextView.setTextColor(mContext.getResources().getColor(R.color.demo_card_background_color4));
        }

        typeTextView.setText(typeText);

        String[] statusArray = getContext().getResources().getStringArray(R.array.reservation_status_array);

        TextView statusTextView = (TextView) v.findViewById(R.id.statusLabel);
        // The status code indexes the reservation status array directly, so it must lie within the
        // array's bounds.
        String statusText = statusArray[order.getOrderStatus()];
        // a cancelled purchase means a refund was requested
        if ((order.getOrderType() == FMOrder.ORDER_PURCHASE) && (order.getOrderStatus() == FMOrder.ORDER_CANCELLED)) {
            // The refund suffix is added only for purchases; a cancelled reservation keeps the
            // plain status text.
            statusText += mContext.getString(R.string.refund_requested_text);

        }

        statusTextView.setText(statusText);

        int colorCode;
        // Codes 3 and 5 share the fourth colour, and codes 4 and 6 share the fifth. Any other
        // code, such as 7, falls back to the first colour, the same as code 0.
        switch (order.getOrderStatus()) {
            case 0:
                colorCode = R.color.demo_card_background_color1;
                break;

            case 1:
                colorCode = R.color.demo_card_background_color2;
                break;

            case 2:
                colorCode = R.color.demo_card_background_color3;
                break;

            case 3:
                colorCode = R.color.demo_card_background_color4;
                break;

            case 4:
                colorCode = R.color.demo_card_background_color5;
                break;

            case 5:
                colorCode = R.color.demo_card_background_color4;
                break;

            case 6:
                colorCode = R.color.demo_card_background_color5;
                break;

            default:
                colorCode = R.color.demo_card_background_color1;
        }
        statusTextView.setTextColor(mContext.getResources().getColor(colorCode));

        return v;
    }
}
