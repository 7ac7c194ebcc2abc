/*
 * Fills the market list for the current user through BFFManagerMarketAdapter and places a
 * BFFManagerVendorItemsFragment in the content frame. Up finishes the screen with a left-slide
 * transition.
 */
package com.sydelia.farmersmarket.ui.manager;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.widget.ListView;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMUser;

/**
 * The market manager's screen: the markets the user manages, and the new arrivals of the first
 * one's vendors (BFFManagerVendorItemsFragment, whose post action composes a market push).
 */
public class BFFMarketManagerActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market_manager);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(getString(R.string.title_activity_bffmarket_manager));

        ListView marketLV = (ListView) findViewById(R.id.market_list);
        marketLV.setAdapter(new BFFManagerMarketAdapter(this, FMUser.currentUser()));

        // The fragment is added only on first creation. After a restore the fragment manager
        // re-adds the saved fragment itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, new BFFManagerVendorItemsFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // overridePendingTransition follows finish so the exit slides out to the right, like
            // the other screens' back navigation.
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
