/*
 * Lists the user's stored credit cards and lets a swipe remove one. Cards are fetched in the
 * background, and the list adapter with its swipe listener is built only when at least one card
 * comes back, so an empty result leaves the list without an adapter. A swiped card leaves the
 * adapter at once while its deletion runs in the background, and a failed deletion only shows a
 * toast.
 */
package com.sydelia.farmersmarket.ui.user;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMCreditCard;
import com.sydelia.farmersmarket.ui.favorite.SwipeDismissListViewTouchListener;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.List;

public class UserPaymentMethodsActivity extends ListActivity {
    /**
     * Null until the first non-empty result arrives; the dismiss callback reads it.
     */
    private CreditCardAdapter mCreditCardAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_payment_methods);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        ParseQuery<FMCreditCard> query = FMCreditCard.basicQuery();
        query.findInBackground(new FindCallback<FMCreditCard>() {
            @Override
            public void done(List<FMCreditCard> fmCreditCards, ParseException e) {
                if (e == null) {
                    // If the callback runs twice with cards, as with a cache-then-network answer,
                    // each run builds a fresh adapter and listener.
                    if (fmCreditCards.size() > 0) {
                        setupAdapter(fmCreditCards);
                    }
                } else if (e.getCode() != ParseException.CACHE_MISS) {
                    // a cache miss is followed by the network's answer
                    Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void setupAdapter(List<FMCreditCard> creditCards) {
        mCreditCardAdapter = new CreditCardAdapter(getApplicationContext(), android.R.layout.simple_list_item_1, creditCards);
        getListView().setAdapter(mCreditCardAdapter);

        SwipeDismissListViewTouchListener touchListener =
                new SwipeDismissListViewTouchListener(
                        getListView(),
                        new SwipeDismissListViewTouchListener.DismissCallbacks() {
                            // Every row may be swiped away.
                            public boolean canDismiss(int position) {
                                return true;
                            }

                            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                                // Positions arrive highest first, so removing one row does not
                                // shift the positions still to be handled.
                                for (int position : reverseSortedPositions) {
                                    // The card is read before removal because the position no
                                    // longer points at it afterwards.
                                    FMCreditCard creditCard = mCreditCardAdapter.getItem(position);
                                    creditCard.deleteInBackground(new DeleteCallback() {

                                        @Override
                                        public void done(ParseException e) {
                                            if (e == null) {
                                                mCreditCardAdapter.notifyDataSetChanged();
                                            } else {
                                                Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });

                                    // Removed from the adapter right away, before the deletion
                                    // finishes. If the deletion fails, the card stays off the list
                                    // even though it was not deleted.
                                    mCreditCardAdapter.remove(creditCard);
                                }
                            }
                        });

        getListView().setOnTouchListener(touchListener);
        // Setting this scroll listener is required to ensure that during ListView scrolling,
        // we don't look for swipes.
        getListView().setOnScrollListener(touchListener.makeScrollListener());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_user_payment_methods, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
