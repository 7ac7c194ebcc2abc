/*
 * Lists the vendors selling at one market in a paged list, with a header that shows loading and
 * empty states, and lets the user filter by seller type, follow or report the market, or open its
 * details. onCreate takes the market id from the "ID_IDENTIFIER" extra and builds the first
 * adapter at once. It also starts a background lookup of the USDAMarket. Only when that lookup
 * succeeds is mMarket set and are the follow-status and promotion checks run, so the follow and
 * report actions do nothing useful until then. The seller-type filter makes a round trip through
 * SellerTypeFilterListActivity, and each new choice rebuilds the adapter.
 */
package com.sydelia.farmersmarket.ui.user;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.sydelia.farmersmarket.FarmersMarketApplication;
import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.BFFPromotion;
import com.sydelia.farmersmarket.model.BFFRedeemedPromotion;
import com.sydelia.farmersmarket.model.FMAccess;
import com.sydelia.farmersmarket.model.FMFavoriteMarket;
import com.sydelia.farmersmarket.model.FMReportedMarket;
import com.sydelia.farmersmarket.model.FMUser;
import com.sydelia.farmersmarket.model.USDAMarket;
import com.parse.CountCallback;
import com.parse.GetCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;
import com.parse.PushService;
import com.parse.SaveCallback;

import java.util.List;

public class UserVendorListActivity extends ListActivity {
    /**
     * Request code that filterSelection sends and onActivityResult matches. It is public and not
     * final, so any change to it affects both sides.
     */
    public static int TYPE_FILTER_IDENTIFIER = 45;
    private UserVendorAdapter mainAdapter;
    TextView header; //header text view for vendor list
    private String mMarketId;
    private String selected; //selected seller type
    private USDAMarket mMarket;
    /**
     * Starts false and becomes true after checkIfFollowed finds a favorite record or after a
     * favorite saves. addToFavorite reads it so that it does not create a second favorite record.
     */
    private boolean isFollowed;
    /**
     * Builds a new adapter for the given seller type each time it is called, so a filter change
     * replaces the old query instead of editing it. The load listener reuses the header as a
     * status line: it reads "Loading..." while a page loads, is removed once vendors arrive, and
     * becomes a help message when the result is empty. On a load error nothing changes, so the
     * header keeps its loading text.
     */
    private void setupAdapter(String filterString) {
        mainAdapter = new UserVendorAdapter(getApplicationContext(), mMarketId, filterString);
        mainAdapter.setAutoload(true);
        mainAdapter.setPaginationEnabled(true);
        if (getListView().getHeaderViewsCount() == 0) { //removed by an earlier load with vendors
            getListView().addHeaderView(header, null, false);
        }
        setListAdapter(mainAdapter);
        mainAdapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<FMAccess>() {
            public void onLoading() {
                header.setText("Loading...");
            }

            // Removing the header on a non-empty load is what keeps list positions equal to
            // adapter positions in the click handler.
            public void onLoaded(List<FMAccess> accessList, Exception e) {
                if (e == null) {
                    if (accessList.size() > 0) { //there are objects, remove header
                        getListView().removeHeaderView(header);
                    } else {
                        header.setText(R.string.ask_user_help);
                    }
                }
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        isFollowed = false;
        // A missing extra gives a null id, so the market lookup fails and mMarket stays null.
        mMarketId = getIntent().getStringExtra("ID_IDENTIFIER");
        ParseQuery<USDAMarket> query = USDAMarket.getQuery();
        query.getInBackground(mMarketId, new GetCallback<USDAMarket>() {
            @Override
            public void done(USDAMarket market, ParseException e) {
                if (e == null) { //market is found
                    mMarket = market;
                    checkIfFollowed();
                    checkPromotion();
                }
            }
        });
        // The header is inflated and attached here, before the first setListAdapter call.
        // setupAdapter then sees one header and does not add it again.
        header = (TextView) getLayoutInflater().inflate(R.layout.vendor_header, null);
        getListView().addHeaderView(header, null, false);
        // The same value is sent to the adapter as its filter and to the filter screen as the
        // current choice.
        selected = "All"; //for default, use user selected later
        setupAdapter(selected);
        getListView().setClickable(true);
        getActionBar().setTitle(getIntent().getStringExtra("MARKET_NAME"));
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The header was added as not selectable, and it is gone whenever vendors are
                // shown. So the position of a clicked row maps directly to an adapter item.
                FMAccess access = mainAdapter.getItem(position);
                FMUser vendor = access.getSeller();
                String vendorId = vendor.getObjectId();
                Intent i = new Intent(getApplicationContext(), UserProductListActivity.class);
                i.putExtra("ID_IDENTIFIER", vendorId);
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.user_vendors_menu_list, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_refresh:
                updateVendorList();
                break;
            case R.id.action_filter:
                filterSelection();
                break;
            case R.id.action_favorites:
                addToFavorite();
                break;
            case R.id.action_report:
                reportMarket();
                break;
            case R.id.action_market_detail:
                viewMarketDetail();
                break;
            default:
                break;
        }

        // Handled items still fall through to the superclass, and its result is what the method
        // returns.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Re-runs the current adapter's query with its current filter. It does nothing if no adapter
     * has been built yet.
     */
    private void updateVendorList() {
        if (mainAdapter != null) {
            mainAdapter.loadObjects();
            getListView().setAdapter(mainAdapter);
        }
    }

    private void viewMarketDetail() {
        Intent i = new Intent(this, UserMarketDetailActivity.class);
        i.putExtra("ID_IDENTIFIER", mMarketId);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Anonymous users only get a prompt to sign up or log in. For others, the push subscription to
     * the market's channel is made before the save and does not depend on the save's outcome. The
     * "already following" message also appears while mMarket is still null.
     */
    private void addToFavorite() {
        if (ParseAnonymousUtils.isLinked(FMUser.currentUser())) {
            Toast.makeText(this, getString(R.string.please_signup_or_login), Toast.LENGTH_LONG).show();
        } else {
            if (!isFollowed && mMarket != null) {
                PushService.subscribe(getApplicationContext(), mMarket.pushId(), UserVendorListActivity.class);
                FMFavoriteMarket fMarket = new FMFavoriteMarket();
                fMarket.setUser(FMUser.currentUser());
                fMarket.setMarket(mMarket);
                fMarket.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            Toast.makeText(getApplicationContext(), getResources().getText(R.string.saved_text), Toast.LENGTH_SHORT).show();
                            isFollowed = true;
                        } else {
                            Toast.makeText(getApplicationContext(), getResources().getText(R.string.something_wrong_text), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.you_are_following_text), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void filterSelection() {
        Intent i = new Intent(this, SellerTypeFilterListActivity.class);
        i.putExtra(getString(R.string.filter_type_identifier), selected); //current selection
        startActivityForResult(i, TYPE_FILTER_IDENTIFIER);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored. A cancelled filter screen leaves the
        // selection and the adapter unchanged.
        if (requestCode == TYPE_FILTER_IDENTIFIER) {
            if (resultCode == RESULT_OK) {
                String result = data.getStringExtra(getString(R.string.filter_type_identifier)); //newly selected seller type
                selected = result;

                //use the filter
                setupAdapter(selected);
            }
        }
    }

    /**
     * Any error from the lookup, including no matching record, is treated as not followed.
     */
    private void checkIfFollowed() {
        if (mMarket != null) {
            ParseQuery<FMFavoriteMarket> query = FMFavoriteMarket.getQuery();
            query.whereEqualTo("user", ParseUser.getCurrentUser());
            query.whereEqualTo("market", mMarket);
            query.getFirstInBackground(new GetCallback<FMFavoriteMarket>() {
                @Override
                public void done(FMFavoriteMarket fmFavoriteMarket, ParseException e) {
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
     * Creates an FMReportedMarket linking the current user and the market. Only success is
     * reported to the user; a failed save shows no message.
     */
    private void reportMarket() {
        if (mMarket != null) {
            FMReportedMarket rMarket = new FMReportedMarket();
            rMarket.setUser(FMUser.currentUser());
            rMarket.setMarket(mMarket);
            rMarket.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.thank_you_text), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

    }

    /**
     * pop out transition animation
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Three queries run in a chain, each started inside the callback of the one before: the
     * promotion for this market, the count of redemptions, and whether the current user has
     * already redeemed. For example, with a total of 100, a count of 99 goes on to the user check,
     * but a count of 100 stops there. When it stops, the application-wide promotion flag keeps
     * whatever value it had before.
     */
    private void checkPromotion() { //looking for if there is current promotion
        ParseQuery<BFFPromotion> query = BFFPromotion.queryForMarket("zh", mMarket); //Chinese promotion
        query.getFirstInBackground(new GetCallback<BFFPromotion>() {
            @Override
            public void done(BFFPromotion bffPromotion, ParseException e) {
                if (e == null) {
                    // Declared final so that the nested count callback can read it.
                    final int total = bffPromotion.getTotal();
                    //now check if the redeemed count has exceeded the limit
                    ParseQuery<BFFRedeemedPromotion> rQuery = BFFRedeemedPromotion.basicQuery();
                    rQuery.countInBackground(new CountCallback() {
                        @Override
                        public void done(int count, ParseException e) {
                            if (e == null) {
                                if (count < total) {//under limit
                                    //check if user has got promotion
                                    ParseQuery<BFFRedeemedPromotion> rdQuery = BFFRedeemedPromotion.queryForUser(FMUser.currentUser());
                                    rdQuery.getFirstInBackground(new GetCallback<BFFRedeemedPromotion>() {
                                        @Override
                                        public void done(BFFRedeemedPromotion bffRedeemedPromotion, ParseException e) {
                                            // Only the not-found error counts as "no redemption
                                            // yet." An existing record or any other error clears
                                            // the flag.
                                            if (e != null && e.getCode() == ParseException.OBJECT_NOT_FOUND) { // fresh user, show him/her the promotion here
                                                FarmersMarketApplication.setHasPromotion(true);
                                                Toast.makeText(getApplicationContext(), getString(R.string.qualified_for_promotion), Toast.LENGTH_SHORT).show();
                                            } else {
                                                FarmersMarketApplication.setHasPromotion(false);
                                            }
                                        }
                                    });
                                }
                            } else {
                                Log.d("looking for redeemed count:", e.getLocalizedMessage());
                            }
                        }
                    });
                } else {
                    Log.d("looking for promotion: ", e.getLocalizedMessage());
                }
            }
        });
    }
}
