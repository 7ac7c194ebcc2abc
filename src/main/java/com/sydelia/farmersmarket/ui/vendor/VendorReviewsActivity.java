/*
 * Shows the current vendor's reviews, ten per page, and an average-star header above the list. The
 * header is added to the list before the adapter is set. After each page loads, a listener
 * averages all reviews loaded so far and puts the matching star drawable on the header.
 */
package com.sydelia.farmersmarket.ui.vendor;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMUser;
import com.sydelia.farmersmarket.model.FMVendorReview;
import com.parse.ParseQueryAdapter;

import java.util.List;

public class VendorReviewsActivity extends ListActivity {

    VendorReviewsAdapter mReviewsAadapt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(getResources().getString(R.string.reviews_text));

        // Inflated with a null parent, so layout parameters in the root of vendor_header are not
        // applied.
        final TextView header = (TextView) getLayoutInflater().inflate(R.layout.vendor_header, null);
        getListView().addHeaderView(header);

        FMUser vendor = FMUser.currentUser();
        mReviewsAadapt = new VendorReviewsAdapter(getApplicationContext(), vendor);

        // Autoload starts the first query as soon as the list shows the adapter; pagination adds a
        // load-more row that fetches the next page of ten.
        mReviewsAadapt.setAutoload(true);
        mReviewsAadapt.setPaginationEnabled(true);
        getListView().setAdapter(mReviewsAadapt);
        getListView().setClickable(false);

        mReviewsAadapt.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<FMVendorReview>() {
            @Override
            public void onLoading() {
            }

            @Override
            public void onLoaded(List<FMVendorReview> objects, Exception e) {
                if (e == null) {
                    //average every page loaded so far, not only this one
                    float avgSum = 0;
                    int count = 0;
                    // Counts through the adapter, not the list view, so the header row is not
                    // included; getCount covers every page fetched so far.
                    for (int i = 0; i < mReviewsAadapt.getCount(); i++) {
                        FMVendorReview review = mReviewsAadapt.getItem(i);
                        if (review != null) { //null for the load-more row
                            avgSum += review.getStars();
                            count++;
                        }
                    }

                    header.setText(getResources().getString(R.string.average_stars_text));
                    // Rounds the mean to whole stars, e.g. 5, 4 and 4 give 13 / 3 = 4.33, which
                    // rounds to 4. With no reviews the right drawable is 0, so none is shown, and
                    // the division by zero is skipped.
                    header.setCompoundDrawablesWithIntrinsicBounds(0, 0, count == 0 ? 0 : FMVendorReview.drawableForStars(Math.round(avgSum / count)), 0);
                }
            }
        });

    }

    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Home is handled here and reports true; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean returnValue = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }
}
