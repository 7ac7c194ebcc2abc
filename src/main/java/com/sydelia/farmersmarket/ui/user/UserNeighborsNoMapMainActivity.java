/*
 * Lists sellers near the user through a UserVendorAdapter built from userGeoPoint, the search
 * distance stored by FarmersMarketApplication and the selected seller type. Three radio buttons
 * map one-to-one onto DISTANCES. The type is chosen in SellerTypeFilterListActivity and comes back
 * through onActivityResult; either change rebuilds the adapter through setupAdapter. getLayoutId
 * and setupAdapter are hooks the map subclass overrides, so its layout must also contain
 * searchDistanceGroup and vendorsView. Row taps, and marker taps in the subclass, go through
 * showSeller to the seller's product list.
 */
package com.sydelia.farmersmarket.ui.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.sydelia.farmersmarket.FarmersMarketApplication;
import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMUser;
import com.parse.ParseGeoPoint;

/**
 * Published sellers around the user's stored location (or the default one), within the distance
 * chosen with the feet buttons and kept in the preferences, optionally of one seller type. This is
 * the list the map screen also shows.
 */
public class UserNeighborsNoMapMainActivity extends Activity {
    /**
     * Request code for the filter screen. onActivityResult acts only on a result with this code
     * and RESULT_OK.
     */
    public static int TYPE_FILTER_IDENTIFIER = 45;
    // FMUser.queryForGeoPoint searches within kilometres: the buttons' feet in kilometres.
    private static final int[] DISTANCE_BUTTONS = {R.id.feet250Button, R.id.feet1000Button, R.id.feet4000Button};
    /**
     * At 0.0003048 km per foot: 250 ft is 0.0762 km, 1000 ft is 0.3048 km and 4000 ft is 1.2192
     * km.
     */
    private static final float[] DISTANCES = {250 * 0.0003048f, 1000 * 0.0003048f, 4000 * 0.0003048f};

    protected UserVendorAdapter mainAdapter;
    protected ParseGeoPoint userGeoPoint;
    /**
     * Starts as "All". It is replaced by the filter screen's result and passed to each new
     * adapter.
     */
    private String selected = "All"; //selected seller type

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        getActionBar().setTitle(R.string.neighbors_text);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        FMUser user = FMUser.currentUser();
        // Users with no stored location get the application's default coordinates.
        if (user.getLocation() != null)
            userGeoPoint = user.getLocation();
        else
            userGeoPoint = new ParseGeoPoint(FarmersMarketApplication.DEFAULT_LATITUDE,
                    FarmersMarketApplication.DEFAULT_LONGITUDE);

        RadioGroup distanceGroup = (RadioGroup) findViewById(R.id.searchDistanceGroup);
        for (int i = 0; i < DISTANCES.length; i++) {
            // Exact float comparison: a button is checked only when the stored distance equals one
            // of DISTANCES exactly, and any other value leaves none checked.
            if (DISTANCES[i] == FarmersMarketApplication.getSearchDistance())
                distanceGroup.check(DISTANCE_BUTTONS[i]);
        }
        // Attached after the initial check, so restoring the saved button neither stores a
        // distance nor rebuilds the adapter.
        distanceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                for (int i = 0; i < DISTANCE_BUTTONS.length; i++) {
                    if (DISTANCE_BUTTONS[i] == checkedId)
                        FarmersMarketApplication.setSearchDistance(DISTANCES[i]);
                }
                // The new adapter reads the distance that was just stored.
                setupAdapter();
            }
        });

        ((ListView) findViewById(R.id.vendorsView)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                showSeller(mainAdapter.getItem(position).getSeller());
            }
        });
        setupAdapter();
    }

    protected int getLayoutId() {
        return R.layout.user_neighbor_vendor_item;
    }

    /**
     * Each call makes a fresh adapter from the current location, distance and type, so a subclass
     * must add its listeners after calling this.
     */
    protected void setupAdapter() {
        mainAdapter = new UserVendorAdapter(this, userGeoPoint,
                FarmersMarketApplication.getSearchDistance(), selected);
        mainAdapter.setAutoload(true);
        mainAdapter.setPaginationEnabled(true);
        ((ListView) findViewById(R.id.vendorsView)).setAdapter(mainAdapter);
    }

    protected void showSeller(FMUser seller) {
        Intent i = new Intent(getApplicationContext(), UserProductListActivity.class);
        // The extra is keyed by the literal "ID_IDENTIFIER", which the product list must read
        // under the same key.
        i.putExtra("ID_IDENTIFIER", seller.getObjectId());
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.user_neighbors_menu_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_filter:
                Intent i = new Intent(this, SellerTypeFilterListActivity.class);
                // The current type goes to the filter screen under the filter_type_identifier key,
                // and the choice returns under the same key.
                i.putExtra(getString(R.string.filter_type_identifier), selected); //current selection
                startActivityForResult(i, TYPE_FILTER_IDENTIFIER);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            default:
                break;
        }
        // Every item, home and filter included, is also passed on to super.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == TYPE_FILTER_IDENTIFIER && resultCode == RESULT_OK) {
            selected = data.getStringExtra(getString(R.string.filter_type_identifier)); //newly selected seller type
            setupAdapter();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The reverse slide mirrors the animation used when screens open forward.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
