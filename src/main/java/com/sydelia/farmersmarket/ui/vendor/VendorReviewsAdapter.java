/*
 * Loads reviews for one vendor from Parse, newest first, and binds each review to a row with the
 * author's name, a star image and the comment with its date. Both constructors include the related
 * user so getAuthor works without a separate fetch. Row views are reused through a ViewHolder.
 */
package com.sydelia.farmersmarket.ui.vendor;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMUser;
import com.sydelia.farmersmarket.model.FMVendorReview;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

public class VendorReviewsAdapter extends ParseQueryAdapter<FMVendorReview> {

    /**
     * Matches reviews on the given vendor and sets a limit of 10 per query; VendorReviewsActivity
     * uses this constructor with pagination enabled.
     */
    public VendorReviewsAdapter(Context context, final FMUser mVendor) {

        super(context, new ParseQueryAdapter.QueryFactory<FMVendorReview>() {
            public ParseQuery<FMVendorReview> create() {

                ParseQuery<FMVendorReview> query = FMVendorReview.getQuery();
                query.whereEqualTo("vendor", mVendor);
                query.include("user");
                query.setLimit(10);
                query.orderByDescending("createdAt");

                return query;
            }
        });
    }

    /**
     * Matches reviews on whichever ParseUser is logged in when the query runs, and sets no limit
     * here.
     */
    public VendorReviewsAdapter(Context context) {

        super(context, new ParseQueryAdapter.QueryFactory<FMVendorReview>() {
            public ParseQuery<FMVendorReview> create() {

                ParseQuery<FMVendorReview> query = FMVendorReview.getQuery();
                query.whereEqualTo("vendor", ParseUser.getCurrentUser());
                query.include("user");
                query.orderByDescending("createdAt");

                return query;
            }
        });
    }

    @Override
    public View getItemView(FMVendorReview vReview, View v, ViewGroup parent) {
        ViewHolder holder;

        if (v == null) {
            v = View.inflate(getContext(), R.layout.review_list_item,
                    null);


            holder = new ViewHolder();

            holder.titleTextView = (TextView) v.findViewById(R.id.userTextView);
            holder.ratingImageView = (ImageView) v.findViewById(R.id.ratingImageView);
            holder.commentTextView = (TextView) v.findViewById(R.id.commentTextView);
            v.setTag(holder);

        } else {
            holder = (ViewHolder) v.getTag();
        }

        // Lets the base adapter do its own binding on the row before the fields below are set.
        super.getItemView(vReview, v, parent);
        FMUser user = vReview.getAuthor();
        if (user != null) {

            // A first name selects getFriendlyName; without one, the text before the first '@' of
            // the e-mail is shown, and an e-mail with no '@' is shown whole because split returns
            // it as the single element.
            if (user.getFirstName() != null) {
                holder.titleTextView.setText(user.getFriendlyName());
            } else {
                // Fall back to the local part of the e-mail address
                String[] userName = TextUtils.split(user.getEmail(), "@");
                holder.titleTextView.setText(userName[0]);
            }

        }

        // The review supplies its own star drawable resource.
        holder.ratingImageView.setImageResource(vReview.reviewDrawable());
        // Uses the last update time, not the creation time the query sorts on, so an edited review
        // shows its edit date.
        CharSequence dateCreated = DateFormat.format("yyyy-MM-dd", vReview.getUpdatedAt());
        // The comment and date are joined with a single space in one text view.
        holder.commentTextView.setText(vReview.getComment() + " " + dateCreated);
        return v;
    }

    private static class ViewHolder {
        TextView titleTextView;
        ImageView ratingImageView;
        TextView commentTextView;
        TextView countTextView;
    }
}
