/*
 * Tests the first screen a user sees and Discover's featured list. A visitor lands on the featured
 * list with a sectioned drawer whose extra entries shift the title positions, and a signed-in user
 * sees their name in the drawer footer. Discover lists only featured rows near the default
 * location, newest first, and a row click starts the vendor list for a market or the product list
 * for a vendor. Recycled row views must drop an earlier photo and title.
 */
package com.sydelia.farmersmarket.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.sydelia.farmersmarket.AppTestCase;
import com.sydelia.farmersmarket.FarmersMarketApplication;
import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.BFFFeatured;
import com.sydelia.farmersmarket.model.FMUser;
import com.sydelia.farmersmarket.model.USDAMarket;
import com.sydelia.farmersmarket.ui.featured.BFFFeaturedListFragment;
import com.sydelia.farmersmarket.ui.user.UserMainActivity;
import com.sydelia.farmersmarket.ui.user.UserMarketListFragment;
import com.sydelia.farmersmarket.ui.user.UserProductListActivity;
import com.sydelia.farmersmarket.ui.user.UserVendorListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class StartTest extends AppTestCase {

    @Test
    public void visitorStartsOnDiscoverWithTheSectionedDrawer() {
        UserMainActivity main = Robolectric.buildActivity(UserMainActivity.class).setup().get();

        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof BFFFeaturedListFragment);
        assertEquals(main.getString(R.string.discover_text), main.getActionBar().getTitle().toString());
        ListView drawer = main.findViewById(R.id.left_drawer);
        String[] titles = main.getResources().getStringArray(R.array.drawer_action_array);
        // The drawer has eight titles but eleven entries. Clicking position 2 shows titles[1], so
        // one non-title entry comes first; titles[4] sits at position 6 because the disabled sell
        // header at position 5 adds a second.
        assertEquals(8, titles.length);
        assertEquals(11, drawer.getAdapter().getCount());
        assertEquals(main.getString(R.string.sell_text), ((TextView) drawer.getAdapter().getView(5, null, drawer)).getText().toString());
        assertFalse(drawer.getAdapter().isEnabled(5));
        assertEquals(titles[4], drawer.getAdapter().getItem(6));
        // A visitor's footer shows the sign-in prompt in place of a name.
        assertEquals(main.getString(R.string.action_sign_in_register), ((TextView) main.findViewById(R.id.name_textView)).getText().toString());

        shadowOf(drawer).performItemClick(2);
        idleUntil("markets", () -> main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof UserMarketListFragment);
        assertEquals(titles[1], main.getActionBar().getTitle().toString());
    }

    @Test
    public void signedInFooterShowsTheName() throws Exception {
        FMUser user = signUp("footer");
        UserMainActivity main = Robolectric.buildActivity(UserMainActivity.class).setup().get();
        // The footer name is the part of the email before "@", with the profile link text on the
        // second line.
        assertEquals(user.getEmail().split("@")[0], ((TextView) main.findViewById(R.id.name_textView)).getText().toString());
        assertEquals(main.getString(R.string.view_profile_text), ((TextView) main.findViewById(R.id.email_textView)).getText().toString());
    }

    @Test
    public void discoverListsFeaturedNearbyNewestFirstAndOpensThem() throws Exception {
        ParseGeoPoint home = new ParseGeoPoint(FarmersMarketApplication.DEFAULT_LATITUDE, FarmersMarketApplication.DEFAULT_LONGITUDE);
        USDAMarket market = new USDAMarket();
        market.setName(unique("Market "));
        market.save();
        FMUser vendor = signUp("vendor");
        vendor.setCompany(unique("Farm "));
        vendor.save();
        // The far row is placed well away from the default point and must not be listed. The
        // market row is placed 0.01 degrees north of it, and the vendor row sits on it.
        BFFFeatured far = featured(new ParseGeoPoint(40.7, -74.0), market, null);
        BFFFeatured marketRow = featured(new ParseGeoPoint(home.getLatitude() + 0.01, home.getLongitude()), market, null);
        BFFFeatured vendorRow = featured(home, null, vendor);

        UserMainActivity main = Robolectric.buildActivity(UserMainActivity.class).setup().get();
        BFFFeaturedListFragment discover = (BFFFeaturedListFragment) main.getFragmentManager().findFragmentById(R.id.content_frame);
        final ListView list = discover.getListView();
        // The vendor row is saved last, so it is newest and must come before the market row.
        idleUntil("featured rows", () -> ids(list).contains(marketRow.getObjectId()));
        List<String> ids = ids(list);
        assertTrue(ids.indexOf(vendorRow.getObjectId()) >= 0);
        assertTrue(ids.indexOf(vendorRow.getObjectId()) < ids.indexOf(marketRow.getObjectId()));
        assertFalse(ids.contains(far.getObjectId()));

        // A market row opens the vendor list with the market's id and name as extras, and a vendor
        // row opens the product list with the vendor's id.
        shadowOf(list).performItemClick(ids.indexOf(marketRow.getObjectId()));
        Intent opened = nextStartedActivity(main);
        assertEquals(UserVendorListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(market.getObjectId(), opened.getStringExtra("ID_IDENTIFIER"));
        assertEquals(market.getName(), opened.getStringExtra("MARKET_NAME"));

        shadowOf(list).performItemClick(ids.indexOf(vendorRow.getObjectId()));
        opened = nextStartedActivity(main);
        assertEquals(UserProductListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(vendor.getObjectId(), opened.getStringExtra("ID_IDENTIFIER"));
    }

    @Test
    public void reusedFeaturedRowDropsTheEarlierPhotoAndTitle() throws Exception {
        ParseGeoPoint home = new ParseGeoPoint(FarmersMarketApplication.DEFAULT_LATITUDE, FarmersMarketApplication.DEFAULT_LONGITUDE);
        USDAMarket market = new USDAMarket();
        market.setName(unique("Market "));
        market.save();
        // The pictured row has a photo and a market; the bare row has neither, so reusing the view
        // must clear both the title and the image.
        BFFFeatured pictured = featured(home, market, null);
        pictured.setPhotoFile(AccountTest.photo());
        pictured.save();
        BFFFeatured bare = featured(home, null, null);
        try {
            UserMainActivity main = Robolectric.buildActivity(UserMainActivity.class).setup().get();
            ListView list = ((BFFFeaturedListFragment) main.getFragmentManager().findFragmentById(R.id.content_frame)).getListView();
            idleUntil("featured rows", () -> ids(list).contains(pictured.getObjectId()) && ids(list).contains(bare.getObjectId()));
            View row = list.getAdapter().getView(ids(list).indexOf(pictured.getObjectId()), null, list);
            ImageView icon = row.findViewById(R.id.icon);
            idleUntil("photo", () -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // Picasso's batches
                return icon.getDrawable() != null;
            });
            // The pictured row's view is passed back as convertView, so an empty title and a null
            // drawable show that the adapter resets both.
            list.getAdapter().getView(ids(list).indexOf(bare.getObjectId()), row, list);
            assertEquals("", ((TextView) row.findViewById(R.id.title)).getText().toString());
            assertNull(icon.getDrawable());
        } finally {
            bare.delete(); // no empty row left on Discover
        }
    }

    /**
     * Market and vendor are optional; a null leaves that pointer unset on the featured row.
     */
    private static BFFFeatured featured(ParseGeoPoint where, USDAMarket market, FMUser vendor) throws Exception {
        BFFFeatured featured = new BFFFeatured();
        featured.setIsPublished(true);
        featured.put("geoPoint", where);
        if (market != null) featured.setMarket(market);
        if (vendor != null) featured.setVendor(vendor);
        featured.save();
        return featured;
    }
}
