/*
 * Shows one market's details, loaded by the object ID passed in the host activity's intent, in
 * text fields that start disabled. Once the market arrives the fields are filled. If the current
 * user is a market admin, a second query checks whether one of the user's manager links points at
 * this market, and only then are the fields enabled and the save item shown. The editable flag is
 * shared by that callback, menu preparation and field enabling, and invalidating the options menu
 * is what makes the save item follow it. Saving checks required fields, writes three of them back
 * and closes the screen on success.
 */
package com.sydelia.farmersmarket.ui.user;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMManagerMarket;
import com.sydelia.farmersmarket.model.FMUser;
import com.sydelia.farmersmarket.model.USDAMarket;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.List;

public class UserMarketDetailFragment extends Fragment {
    /**
     * Null until the background fetch succeeds; save() does nothing while it is null, and
     * updateUI() runs only after it is set.
     */
    private USDAMarket mMarket;
    private EditText marketName, marketAddress, marketWebsite, marketLocation, marketType, marketSchedule,
            marketCityStateAddress;

    /**
     * Becomes true only when a manager link matches the loaded market; onPrepareOptionsMenu reads
     * it to show or hide the save item.
     */
    private boolean isEditable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Starts read-only so the save item stays hidden until edit rights are confirmed.
        isEditable = false;
    }


    /**
     * Users who are not market admins skip the query, so their fields stay disabled. Object IDs
     * are compared ignoring case, and the loop stops at the first match.
     */
    private void updateUI() {
        FMUser user = FMUser.currentUser();
        if(user.getIsMarketAdmin()) {
            ParseQuery<FMManagerMarket> mmQuery = FMManagerMarket.queryForManager(user);
            mmQuery.findInBackground(new FindCallback<FMManagerMarket>() {
                @Override
                public void done(List<FMManagerMarket> fmManagerMarkets, ParseException e) {
                    if (!isAdded()) return;
                    if (e == null) {
                        // only the managers of the shown market may edit it
                        for (FMManagerMarket managerMarket : fmManagerMarkets) {
                            USDAMarket market = managerMarket.getMarket();
                            if(market.getObjectId().equalsIgnoreCase(mMarket.getObjectId())) {
                                isEditable = true;
                                setTextFieldEditable(isEditable);
                                break;
                            }
                        }
                    }
                }
            });
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The extras must carry a market ID under this key. The views already exist here because
        // onCreateView runs before onActivityCreated.
        String marketId = getActivity().getIntent().getExtras().getString("ID_IDENTIFIER");

        // Disables every field and refreshes the menu before any data arrives.
        setTextFieldEditable(isEditable);

        ParseQuery<USDAMarket> query = USDAMarket.getQuery();
        query.getInBackground(marketId, new GetCallback<USDAMarket>() {
            @Override
            public void done(USDAMarket object, ParseException e) {
                // The user may have left the screen while the market loaded.
                if (!isAdded()) return;
                if (e == null) {
                    mMarket = object;
                    getActivity().getActionBar().setTitle(mMarket.getName());

                    marketName.setText(mMarket.getName());
                    marketAddress.setText(mMarket.getFriendlyStreet());
                    marketCityStateAddress.setText(mMarket.getCityState());
                    marketLocation.setText(mMarket.getLocation());
                    marketSchedule.setText(mMarket.getSchedule());
                    marketWebsite.setText(mMarket.getWebsite());
                    marketType.setText(mMarket.marketTypes());

                    updateUI();
                }
            }
        });
    }

    /**
     * The parameter shadows the field, so the argument alone decides the enabled state.
     * Invalidating the menu makes the framework call onPrepareOptionsMenu again, which reads the
     * field.
     */
    private void setTextFieldEditable(boolean isEditable) {
        // Update the menu
        getActivity().invalidateOptionsMenu();
        marketName.setEnabled(isEditable);
        marketAddress.setEnabled(isEditable);
        marketLocation.setEnabled(isEditable);
        marketSchedule.setEnabled(isEditable);
        marketType.setEnabled(isEditable);
        marketWebsite.setEnabled(isEditable);
        marketCityStateAddress.setEnabled(isEditable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle SavedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_market, parent, false);

        marketName = (EditText) v.findViewById(R.id.market_name_textview);
        marketAddress = (EditText) v.findViewById(R.id.market_address_textview);
        marketCityStateAddress = (EditText) v.findViewById(R.id.market_city_state_textview);
        marketSchedule = (EditText) v.findViewById(R.id.market_description_textview);
        marketType = (EditText) v.findViewById(R.id.market_type_textview);
        marketLocation = (EditText) v.findViewById(R.id.market_location_textview);
        marketWebsite = (EditText) v.findViewById(R.id.market_website_textview);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The menu must contain action_save.
        MenuItem saveItem = menu.findItem(R.id.action_save);
        saveItem.setVisible(isEditable);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_save:
                save();
                break;
        }

        // Both handled cases still fall through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        getActivity().getMenuInflater().inflate(R.menu.market_manager_menu,
                menu);
    }

    /**
     * Not an activity callback. It closes the host activity with a slide-right transition and is
     * used by the home button and after a successful save.
     */
    public void onBackPressed() {
        getActivity().finish();
        getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Only name, website and schedule are written, and the schedule goes into the market's
     * first-season time. On failure the screen stays open with an error toast.
     */
    private void save() {
        if (shouldSave()) {
            // Before the market has loaded, a form that passes the check is ignored without any
            // message.
            if(mMarket != null) {
                mMarket.setName(marketName.getText().toString().trim());
                mMarket.setWebsite(marketWebsite.getText().toString().trim());
                mMarket.setSeason1Time(marketSchedule.getText().toString().trim());

                mMarket.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (!isAdded()) return;
                        if (e == null) {
                            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.saved_text), Toast.LENGTH_SHORT).show();
                            onBackPressed();
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.something_wrong_text), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        } else {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.info_missing_label), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Five fields must be non-empty; location and type are not checked. Lengths count the
     * untrimmed text, so a field holding only spaces passes here and is saved as empty after the
     * trim.
     */
    private boolean shouldSave() {
        return marketCityStateAddress.length() > 0 && marketWebsite.length() > 0 &&
                marketAddress.length() > 0 && marketName.length() > 0 && marketSchedule.length() > 0;
    }
}
