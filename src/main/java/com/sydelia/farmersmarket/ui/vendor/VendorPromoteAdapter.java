/*
 * Lists a vendor's past promotions, loaded by FMPromotion.getQueryForVendor. Each row shows the
 * promotion's creation date and a count, and row views are reused through a ViewHolder.
 */
package com.sydelia.farmersmarket.ui.vendor;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMPromotion;
import com.sydelia.farmersmarket.model.FMUser;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;

public class VendorPromoteAdapter extends ParseQueryAdapter<FMPromotion> {

    public VendorPromoteAdapter(Context context, final FMUser vendor) {
        super(context, new ParseQueryAdapter.QueryFactory<FMPromotion>() {
            public ParseQuery<FMPromotion> create() {

                // The vendor is captured from the constructor, and the query is built again each
                // time the base adapter loads.
                ParseQuery<FMPromotion> query = FMPromotion.getQueryForVendor(vendor);
                return query;
            }
        });
    }

    @Override
    public View getItemView(FMPromotion mPromotion, View v, ViewGroup parent) {
        ViewHolder holder;
        if (v == null) {
            v = View.inflate(getContext(), R.layout.promote_list_item, null);
            holder = new ViewHolder();
            // Ids are used as the layout declares them.
            holder.titleTextView = (TextView) v.findViewById(R.id.textviwe_date);
            holder.countTextView = (TextView) v.findViewById(R.id.textview_count);
            v.setTag(holder);

        } else {
            holder = (ViewHolder) v.getTag();
        }
        super.getItemView(mPromotion, v, parent);
        // Formats the server creation time as year-month-day, for example 2024-03-05 style text.
        CharSequence dateCreated = DateFormat.format("yyyy-MM-dd", mPromotion.getCreatedAt());
        holder.titleTextView.setText(dateCreated);
        // The count is a fixed "1" for every row and is not read from the promotion.
        holder.countTextView.setText("1");
        return v;
    }

    private static class ViewHolder {
        TextView titleTextView;
        TextView countTextView;

    }
}
