/*
 * Lets the current vendor compose and send a push promotion, allowed once every
 * DAYS_SINCE_LAST_PROMOTION days. onCreate starts checkIfIsAllowed in the background, and the send
 * menu item stays hidden until that check sets isAllowedToPromote and invalidates the menu. Market
 * vendors pick a target market from VendorMarketsAdapter, and each pick rebuilds the default
 * message. Other vendors send to nearby users within a fixed radius. promoteIt calls the matching
 * cloud function, and only after it succeeds does updatePermission save an FMPromotion record. The
 * next check reads that record and locks the form.
 */
package com.sydelia.farmersmarket.ui.vendor;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMPromotion;
import com.sydelia.farmersmarket.model.FMUser;
import com.sydelia.farmersmarket.model.USDAMarket;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.SaveCallback;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class VendorPromoteConfigurationActivity extends Activity {

    ListView marketLV;
    TextView targetTV;
    EditText contentTF;
    private FMUser mVendor;
    private boolean isAllowedToPromote;
    /**
     * Only created for market vendors; for others it stays null and the list has no adapter.
     */
    private VendorMarketsAdapter adapter;
    /**
     * Null until a market is loaded or tapped; promoteIt will not send to a market while it is
     * null.
     */
    private USDAMarket selectedMarket;

    /**
     * Minimum number of whole UTC days between the latest promotion and a new one.
     */
    private static final int DAYS_SINCE_LAST_PROMOTION = 7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vendor_promote_configuration);


        // Set up the action bar.
        final ActionBar aB = getActionBar();
        aB.setDisplayHomeAsUpEnabled(true);
        aB.setHomeButtonEnabled(true);
        aB.setTitle(getResources().getString(R.string.configure_content_text));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Starts false so the send item is hidden until the background check in checkIfIsAllowed
        // allows it.
        isAllowedToPromote = false;
        targetTV = (TextView) findViewById(R.id.target_textview);
        contentTF = (EditText) findViewById(R.id.content_text);
        marketLV = (ListView) findViewById(R.id.market_list);
        marketLV.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mVendor = FMUser.currentUser();

        if (!mVendor.getIsMarketVendor())
            targetTV.setText(getString(R.string.target_radius_text));

        checkIfIsAllowed();

        // Set before any market is known, so this first message has no market name; it is rebuilt
        // once markets load or one is tapped.
        contentTF.setText(notificationMessage());

        //Adapter
        if (mVendor.getIsMarketVendor()) {
            setupAdapter();
        } else {
            // Non-market vendors have no adapter on this list, so it is made unclickable instead.
            marketLV.setClickable(false);
        }

        marketLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Marks the tapped row's text view checked and keeps the chosen market so the
                // message and the push target match it.
                CheckedTextView name_txt = (CheckedTextView) view.findViewById(android.R.id.text1);
                name_txt.setChecked(true);
                selectedMarket = adapter.getItem(position);
                contentTF.setText(notificationMessage());
            }
        });
    }

    private void setupAdapter() {

        adapter = new VendorMarketsAdapter(getApplicationContext(), mVendor);

        marketLV.setAdapter(adapter);

        // The dialog is built from the activity, not the application context used for the adapter,
        // because a dialog needs an activity window.
        adapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<USDAMarket>() {
            private ProgressDialog dlg;

            @Override
            public void onLoading() {
                dlg = new ProgressDialog(VendorPromoteConfigurationActivity.this);
                dlg.setTitle(getString(R.string.please_wait_text));
                dlg.setMessage(getString(R.string.loading_text));
                dlg.show();
            }

            @Override
            public void onLoaded(List<USDAMarket> objects, Exception e) {
                if (dlg != null) {
                    dlg.dismiss();
                    dlg = null;
                }
                // Preselects the first market so a market vendor can send without tapping; on an
                // error or an empty list selectedMarket stays null.
                if (e == null && !objects.isEmpty()) {
                    selectedMarket = objects.get(0);
                    contentTF.setText(notificationMessage());
                    marketLV.setItemChecked(0, true);
                    marketLV.refreshDrawableState();
                }
            }
        });
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem sendItem = menu.findItem(R.id.action_send);
        // Called again after every invalidateOptionsMenu, so the send item follows
        // isAllowedToPromote.
        sendItem.setVisible(isAllowedToPromote);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.vendor_notification_configure_menu_list, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_cancel:
                onBackPressed();
                break;
            case R.id.action_send:
                promoteIt();
                break;

        }
        // The superclass result is returned even for the items handled above.
        return super.onOptionsItemSelected(item);
    }

    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Runs only after a push succeeds; the saved record is what checkIfIsAllowed later finds as
     * the latest promotion.
     */
    private void updatePermission() {

        // Record the promotion so the weekly limit applies
        FMPromotion mPromotion = new FMPromotion();
        mPromotion.setVendor(mVendor);
        mPromotion.setCount(1);
        mPromotion.setMessage(contentTF.getText().toString().trim());

        mPromotion.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // On success the form is disabled and the send item hidden, so a second send
                // cannot happen in this session.
                if (e == null) {
                    isAllowedToPromote = false;
                    updateUI(isAllowedToPromote);
                    Toast.makeText(getApplicationContext(), "Notification has been sent successfully", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.something_wrong_text), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void promoteIt() {
        if (mVendor.getIsMarketVendor()) {
            if (selectedMarket == null) { //markets not loaded yet, or none
                Toast.makeText(getApplicationContext(), getString(R.string.select_one_market_label), Toast.LENGTH_SHORT).show();
                return;
            }
            HashMap<String, Object> params = new HashMap<String, Object>();
            // The market is identified by its pushId and not by an object id.
            params.put("marketId", selectedMarket.pushId());

            params.put("message", contentTF.getText().toString().trim());

            ParseCloud.callFunctionInBackground("sendPushToMarket", params, new FunctionCallback<String>() {
                @Override
                public void done(String s, ParseException e) {
                    if (e == null) {
                        updatePermission();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.something_wrong_text), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {

            HashMap<String, Object> params = new HashMap<String, Object>();
            // The sender goes as a map holding only the vendor's objectId.
            params.put("sender", Collections.singletonMap("objectId", mVendor.getObjectId()));
            params.put("message", contentTF.getText().toString().trim());
            params.put("radius", 1.6);

            ParseCloud.callFunctionInBackground("sendPushToNeighbors", params, new FunctionCallback<String>() {
                @Override
                public void done(String s, ParseException e) {
                    if (e == null) {
                        updatePermission();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.something_wrong_text), Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }
    }


    private void checkIfIsAllowed() {

        ParseQuery<FMPromotion> query = FMPromotion.getQueryForVendor(mVendor);
        query.orderByDescending("updatedAt"); //the latest promotion decides

        query.getFirstInBackground(new GetCallback<FMPromotion>() {
            @Override
            public void done(FMPromotion object, ParseException e) {

                // getFirstInBackground gives an error when nothing matches, so a vendor with no
                // promotion at all goes to the else branch and may send.
                if (e == null) {
                    Date updatedAt = object.getUpdatedAt();
                    Date now = new Date();


                    // Both times are turned into whole days since the epoch in UTC before
                    // subtracting, so midnight crossings are counted, not 24-hour spans. A
                    // promotion at 23:00 on epoch day 100 and a check at 01:00 on day 107 gives
                    // 107 - 100 = 7, which is allowed after 6 days 2 hours. The divisor 86,400,000
                    // fits in an int.
                    int difference = (int) (now.getTime() / (1000 * 60 * 60 * 24)) - (int) (updatedAt.getTime() / (1000 * 60 * 60 * 24));

                    isAllowedToPromote = (difference >= DAYS_SINCE_LAST_PROMOTION);

                    // Only the locked case updates the UI; when allowed, the fields keep the
                    // enabled state they had.
                    if (!isAllowedToPromote) {
                        updateUI(isAllowedToPromote);
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.limit_once_per_week_text), Toast.LENGTH_LONG).show();
                    }

                } else {
                    // Any query failure allows promotion, not only the case of no record.
                    isAllowedToPromote = true;
                }
                invalidateOptionsMenu();
            }
        });
    }

    /**
     * Builds the company name, then " at " plus the market name if one is selected, then the
     * default message string appended directly, e.g. company + " at " + market + default text.
     */
    private String notificationMessage() {
        String marketName = "";
        if (selectedMarket != null) {
            marketName = " at " + selectedMarket.getName();
        }
        String message = mVendor.getCompany() + marketName + getString(R.string.default_promotion_message);

        return message;
    }

    /**
     * Enables or disables the market list and the message field together and refreshes the menu so
     * the send item matches.
     */
    private void updateUI(boolean allowed) {
        marketLV.setEnabled(allowed);
        marketLV.setClickable(allowed);
        contentTF.setEnabled(allowed);
        invalidateOptionsMenu();
    }
}
