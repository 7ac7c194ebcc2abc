/*
 * Tests the prompts the user main screen can raise at start: an update dialog that opens a store
 * page, and in Simplified Chinese a promotion popup. It also tests how Discover filters rows by
 * country and how the vendor list decides whether the customer qualifies for a promotion. The
 * tests change shared state: the server config through a master-key PUT, the default Locale, and
 * FarmersMarketApplication's static showPopup and hasPromotion flags. Each test restores the
 * config and locale in finally blocks so later tests start from the same state.
 */
package com.sydelia.farmersmarket.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.parse.ParseConfig;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.sydelia.farmersmarket.AppTestCase;
import com.sydelia.farmersmarket.FarmersMarketApplication;
import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.BFFFeatured;
import com.sydelia.farmersmarket.model.BFFPromotion;
import com.sydelia.farmersmarket.model.BFFRedeemedPromotion;
import com.sydelia.farmersmarket.model.FMUser;
import com.sydelia.farmersmarket.model.USDAMarket;
import com.sydelia.farmersmarket.ui.user.UserMainActivity;
import com.sydelia.farmersmarket.ui.user.UserVendorListActivity;
import com.sydelia.farmersmarket.util.FMConfigHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PromptTest extends AppTestCase {

    @Test
    public void updatePromptOpensTheStoreWhenALaterVersionIsOut() throws Exception {
        // The helper is the application's single instance, so its cached config and fetch time
        // carry over between activities.
        FMConfigHelper helper = FarmersMarketApplication.getConfigHelper();
        // the start's fetch has answered (latestVersionCode 1); the helper keeps that config for minutes
        idleUntil("config at start", () -> helper.getLatestVersionCode() != 0);
        // While the server's latestVersionCode is still 1, opening the main screen raises no
        // dialog.
        Robolectric.buildActivity(UserMainActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Locale locale = Locale.getDefault();
        try {
            // Raising the code to 2 on the server makes a later version available once the helper
            // reloads the config.
            putLatestVersionCode(2);
            UserMainActivity main = openWithTheServersConfig(helper);
            AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(main.getString(R.string.lastest_version_available_text), shadowOf(update).getTitle().toString());
            update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idleFor(100); // a dialog button's click arrives through the looper
            Intent store = nextStartedActivity(main);
            // The store is opened as a VIEW intent on the playStoreLink value of the config just
            // fetched.
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals(ParseConfig.getCurrentConfig().getString("playStoreLink"), store.getDataString());

            // Under Simplified Chinese the same button opens xiaomiStoreLink instead of
            // playStoreLink.
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
            FarmersMarketApplication.setShowPopup(false); // no zh promotion popup on top
            main = openWithTheServersConfig(helper);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idleFor(100);
            assertEquals(ParseConfig.getCurrentConfig().getString("xiaomiStoreLink"), nextStartedActivity(main).getDataString());
        } finally {
            Locale.setDefault(locale);
            putLatestVersionCode(1);
        }
    }

    /**
     * One featured row is tagged "cn" and one is untagged; the zh promotion is tied to the same
     * market.
     */
    @Test
    public void chineseDiscoverListsChinaRowsAndPromotesWhatCustomersQualifyFor() throws Exception {
        FMUser customer = signUp("customer");
        USDAMarket market = new USDAMarket();
        market.setName(unique("Market "));
        market.save();
        BFFFeatured china = featured(market, "cn");
        BFFFeatured elsewhere = featured(market, null);
        BFFPromotion promotion = new BFFPromotion();
        promotion.put("isGoing", true);
        promotion.put("languageRegion", "zh");
        promotion.put("market", market);
        promotion.put("title", unique("Promotion "));
        promotion.put("summary", "10 off");
        promotion.put("total", 1000000);
        promotion.save();
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        try {
            // the popup shows the first ongoing zh promotion, which may be another test's
            BFFPromotion first = ParseQuery.getQuery(BFFPromotion.class).whereEqualTo("isGoing", true)
                    .whereEqualTo("languageRegion", "zh").getFirst();
            UserMainActivity main = Robolectric.buildActivity(UserMainActivity.class).setup().get();
            // Discover is the list fragment placed in content_frame.
            ListView list = ((ListFragment) main.getFragmentManager().findFragmentById(R.id.content_frame)).getListView();
            // Under the zh locale only the "cn" row is listed and the untagged one is left out.
            idleUntil("china row", () -> ids(list).contains(china.getObjectId()));
            assertFalse(ids(list).contains(elsewhere.getObjectId()));
            idleUntil("promotion popup", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(first.getString("title"), shadowOf(popup).getTitle().toString());
            // The negative button clears showPopup, and reopening the main screen must then raise
            // no popup; the recorder is reset first so an old dialog cannot pass the check.
            popup.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idleUntil("do not show", () -> !FarmersMarketApplication.getShowPopup());
            ShadowAlertDialog.reset();
            Robolectric.buildActivity(UserMainActivity.class).setup();
            idleFor(500);
            assertNull(ShadowAlertDialog.getLatestAlertDialog());

            // Clicking the china row starts the vendor list. hasPromotion is cleared beforehand so
            // that only this vendor list can set it again.
            shadowOf(list).performItemClick(ids(list).indexOf(china.getObjectId()));
            Intent vendors = nextStartedActivity(main);
            FarmersMarketApplication.setHasPromotion(false);
            Robolectric.buildActivity(UserVendorListActivity.class, vendors).setup();
            idleUntil("qualified", () -> main.getString(R.string.qualified_for_promotion).equals(latestToast()));
            assertTrue(FarmersMarketApplication.getHasPromotion());

            // After a newly signed-up user redeems this promotion, opening the vendor list again
            // must clear hasPromotion.
            FMUser redeemer = signUp("redeemer");
            BFFRedeemedPromotion redeemed = new BFFRedeemedPromotion();
            redeemed.setCustomer(redeemer);
            redeemed.setPromotion(promotion);
            redeemed.save();
            Robolectric.buildActivity(UserVendorListActivity.class, vendors).setup();
            idleUntil("not qualified", () -> !FarmersMarketApplication.getHasPromotion());
        } finally {
            Locale.setDefault(locale);
            ParseUser.logIn(customer.getUsername(), "secret"); // the promotion's writer ends it
            promotion.put("isGoing", false);
            promotion.save();
        }
    }

    @Test
    public void leavingChineseDiscoverBeforeThePromotionArrivesShowsNothing() throws Exception {
        // A zh promotion with no market, enough for the popup query to return something.
        BFFPromotion promotion = new BFFPromotion();
        promotion.put("isGoing", true);
        promotion.put("languageRegion", "zh");
        promotion.put("title", unique("Promotion "));
        promotion.save();
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        try {
            // The activity is taken through its whole lifecycle at once, so the promotion query
            // can only answer after the screen is destroyed.
            Robolectric.buildActivity(UserMainActivity.class).create().start().stop().destroy();
            idleFor(1000); // the promotion query answers a screen already closed
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            Locale.setDefault(locale);
            promotion.put("isGoing", false);
            promotion.save();
        }
    }

    /** The server's config becomes the helper's at the next check, as after a failed fetch. */
    private static UserMainActivity openWithTheServersConfig(FMConfigHelper helper) throws Exception {
        // ParseConfig.get() fetches the server's config into the SDK's current config. Zeroing the
        // helper's private fetch time then makes it treat its cached copy as stale on the next
        // check.
        ParseConfig.get();
        Field fetched = FMConfigHelper.class.getDeclaredField("configLastFetchedTime");
        fetched.setAccessible(true);
        fetched.setLong(helper, 0);
        return Robolectric.buildActivity(UserMainActivity.class).setup().get();
    }

    /**
     * Writes latestVersionCode through parse-server's config endpoint, which needs the master key,
     * and fails the test unless the server answers 200.
     */
    private static void putLatestVersionCode(int code) throws Exception {
        HttpURLConnection put = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/config").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
        put.setRequestProperty("X-Parse-Master-Key", "testMasterKey");
        put.setRequestProperty("Content-Type", "application/json");
        try (OutputStream body = put.getOutputStream()) {
            body.write(("{\"params\":{\"latestVersionCode\":" + code + "}}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, put.getResponseCode());
    }

    /**
     * Published at the app's default coordinates so it falls within Discover's nearby query. A
     * null countryCode leaves the field unset.
     */
    private static BFFFeatured featured(USDAMarket market, String countryCode) throws Exception {
        BFFFeatured featured = new BFFFeatured();
        featured.setIsPublished(true);
        featured.setMarket(market);
        featured.put("geoPoint", new ParseGeoPoint(FarmersMarketApplication.DEFAULT_LATITUDE, FarmersMarketApplication.DEFAULT_LONGITUDE));
        if (countryCode != null) featured.put("countryCode", countryCode);
        featured.save();
        return featured;
    }
}
