/*
 * Exercises the vendor marketing screens under Robolectric against the local Parse server. Each
 * test seeds users, markets, products, promotions or reviews through the Parse SDK, then drives an
 * activity through its menu items and list clicks. It then checks toasts, the visibility of menu
 * items, the data read back from the server, and the JSON-lines logs of pushes and mails the
 * server writes under the parse.stateDir directory. The static helpers build fixtures (markets,
 * vendors, device installations) or read side effects back (pushedTo, verificationMails), and
 * VendorTest reuses several of them. optionsMenu reaches the window's prepared menu by reflection
 * so tests can assert whether save or send is offered.
 */
package com.sydelia.farmersmarket.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.Window;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;
import com.sydelia.farmersmarket.AppTestCase;
import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMProduct;
import com.sydelia.farmersmarket.model.FMPromotion;
import com.sydelia.farmersmarket.model.FMUser;
import com.sydelia.farmersmarket.model.FMVendorReview;
import com.sydelia.farmersmarket.model.USDAMarket;
import com.sydelia.farmersmarket.ui.user.UserProductDetailActivity;
import com.sydelia.farmersmarket.ui.user.UserProductListActivity;
import com.sydelia.farmersmarket.ui.vendor.VendorMainMenuFragment;
import com.sydelia.farmersmarket.ui.vendor.VendorNotificationListActivity;
import com.sydelia.farmersmarket.ui.vendor.VendorPickupNoteActivity;
import com.sydelia.farmersmarket.ui.vendor.VendorPresenceConfigurationActivity;
import com.sydelia.farmersmarket.ui.vendor.VendorProductListActivity;
import com.sydelia.farmersmarket.ui.vendor.VendorPromoteConfigurationActivity;
import com.sydelia.farmersmarket.ui.vendor.VendorReviewsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

/** The vendor dashboard's marketing screens: pickup note, presence, promotions, reviews, email check. */
public class VendorMarketingTest extends AppTestCase {

    /**
     * Covers both outcomes of saving the pickup note: blank text is refused with a toast and the
     * screen stays open, while padded text is trimmed, stored in the user's pickupNote field, and
     * later shown on the product page.
     */
    @Test
    public void pickupNoteIsSavedAndShownOnTheProductPage() throws Exception {
        FMUser vendor = signUp("note");
        // The product is published and authored by the vendor, so its detail page has a vendor
        // whose note it can display.
        FMProduct product = new FMProduct();
        product.setTitle(unique("Eggs "));
        product.setAuthor(vendor);
        product.setIsPublished(true);
        product.save();

        Activity note = Robolectric.buildActivity(VendorPickupNoteActivity.class).setup().get();
        EditText text = note.findViewById(R.id.pickup_delivery_description);
        // Only spaces: this proves the emptiness check looks at the text with whitespace removed,
        // not at its raw length.
        text.setText("   ");
        shadowOf(note).clickMenuItem(R.id.action_save);
        assertEquals(note.getString(R.string.empty_description_text), latestToast());
        assertFalse(note.isFinishing());

        text.setText(" Barn door, Saturday 9-12 ");
        shadowOf(note).clickMenuItem(R.id.action_save);
        // The save goes to the server in the background and the screen finishes only afterwards,
        // so finishing is the point at which the stored value can be read.
        idleUntil("saved", note::isFinishing);
        assertEquals(note.getString(R.string.saved_text), latestToast());
        // The stored value has lost the leading and trailing space, so trimming happens before the
        // save, not only for the emptiness check.
        assertEquals("Barn door, Saturday 9-12", ParseUser.getQuery().get(vendor.getObjectId()).getString("pickupNote"));

        Activity page = Robolectric.buildActivity(UserProductDetailActivity.class,
                new Intent().putExtra("ID_IDENTIFIER", product.getObjectId())).setup().get();
        TextView pickup = page.findViewById(R.id.pickupNoteTextView);
        // Only the end is matched: the note follows a line break, and the text before it is not
        // pinned down here.
        idleUntil("pickup note", () -> pickup.getText().toString().endsWith("\nBarn door, Saturday 9-12"));
    }

    /**
     * The generated message joins the company, " will be at ", the ticked market names separated
     * by ", ", and "  this week." with two spaces. For markets X and Y it reads "<company> will be
     * at X, Y  this week."; after Y is unticked it reads "<company> will be at X  this week.". The
     * saved message then heads the vendor's shop list.
     */
    @Test
    public void presenceMessageNamesTheChosenMarketsAndHeadsTheShop() throws Exception {
        USDAMarket a = market("Presence A ");
        USDAMarket b = market("Presence B ");
        FMUser vendor = vendor("presence", true, a, b);
        String company = vendor.getCompany();

        Activity presence = Robolectric.buildActivity(VendorPresenceConfigurationActivity.class).setup().get();
        ListView markets = presence.findViewById(R.id.market_list);
        EditText content = presence.findViewById(R.id.content_text);
        // Both rows must be loaded before name() reads them, because the expected text follows the
        // adapter's order and not the order the markets were created in.
        idleUntilRows(markets, 2);
        idleUntil("message", () -> content.getText().toString().equals(company + " will be at " + name(markets, 0) + ", " + name(markets, 1) + "  this week."));
        // The screen opens read-only, so save stays hidden until edit is chosen.
        assertFalse(optionsMenu(presence).findItem(R.id.action_save).isVisible());

        shadowOf(presence).clickMenuItem(R.id.action_edit);
        idleUntil("editing", () -> optionsMenu(presence).findItem(R.id.action_save).isVisible());
        // Tapping the second row unticks that market. The message is compared right away without
        // waiting, so it is rebuilt in the same click.
        shadowOf(markets).performItemClick(1);
        String message = company + " will be at " + name(markets, 0) + "  this week.";
        assertEquals(message, content.getText().toString());
        shadowOf(presence).clickMenuItem(R.id.action_save);
        idleUntil("saved", presence::isFinishing);

        Activity shop = Robolectric.buildActivity(UserProductListActivity.class,
                new Intent().putExtra("ID_IDENTIFIER", vendor.getObjectId())).setup().get();
        ListView list = shop.findViewById(android.R.id.list);
        // The shop sets its adapter asynchronously, so the check guards against null. Position 0
        // is a header TextView that carries the saved presence message.
        idleUntil("shop header", () -> list.getAdapter() != null
                && message.equals(((TextView) list.getAdapter().getView(0, null, list)).getText().toString()));
    }

    /**
     * Shows that text typed in edit mode replaces the generated message, and that the typed text
     * is what ends up in the user's vendor message.
     */
    @Test
    public void presenceMessageTypedByTheVendorIsTheOneSaved() throws Exception {
        USDAMarket a = market("Presence typed ");
        FMUser vendor = vendor("typed", true, a);
        Activity presence = Robolectric.buildActivity(VendorPresenceConfigurationActivity.class).setup().get();
        EditText content = presence.findViewById(R.id.content_text);
        // Waiting for the generated message first means the typed text is set after it and
        // replaces it.
        idleUntil("message", () -> content.getText().toString().contains(a.getName()));
        shadowOf(presence).clickMenuItem(R.id.action_edit);
        content.setText("Back on Saturday with spring honey");
        shadowOf(presence).clickMenuItem(R.id.action_save);
        idleUntil("saved", presence::isFinishing);
        assertEquals("Back on Saturday with spring honey", ((FMUser) ParseUser.getQuery().get(vendor.getObjectId())).getVendorMessage());
    }

    /**
     * A market vendor's promotion goes only to installations subscribed to the market's push
     * channel, and one FMPromotion is stored for the vendor. The default text is company, " at ",
     * the market name, then the default_promotion_message string.
     */
    @Test
    public void marketVendorPromotesToTheMarketsFollowersAndIsRecorded() throws Exception {
        USDAMarket market = market("Promote ");
        FMUser vendor = vendor("promote", true, market);
        String follower = installation("\"channels\":[\"" + market.pushId() + "\"]");
        // This installation is on an unrelated channel, so the exact set asserted below proves it
        // was left out.
        installation("\"channels\":[\"" + unique("other") + "\"]");

        Activity promote = Robolectric.buildActivity(VendorPromoteConfigurationActivity.class).setup().get();
        EditText content = promote.findViewById(R.id.content_text);
        String message = vendor.getCompany() + " at " + market.getName() + promote.getString(R.string.default_promotion_message);
        idleUntil("market chosen", () -> content.getText().toString().equals(message));
        // Send is offered only once the screen has finished preparing, so clicking earlier would
        // do nothing.
        idleUntil("send offered", () -> sendVisible(promote));

        shadowOf(promote).clickMenuItem(R.id.action_send);
        // Only the follower's objectId may appear, so a push that also reached the other channel
        // would fail here.
        assertEquals(new HashSet<>(Arrays.asList(follower)), pushedTo(message));
        // Send is hidden again once the promotion record is saved, which makes it safe to query
        // for it.
        idleUntil("promotion saved", () -> !sendVisible(promote));
        // Exactly one record per send; a duplicate save would make the size 2.
        List<FMPromotion> sent = ParseQuery.getQuery(FMPromotion.class).whereEqualTo("vendor", vendor).find();
        assertEquals(1, sent.size());
        assertEquals(message, sent.get(0).getMessage());
    }

    /**
     * The text pushed is whatever is in the content box at send time, not the generated default.
     */
    @Test
    public void theEditedPromotionTextIsWhatIsPushed() throws Exception {
        USDAMarket market = market("Edited ");
        vendor("edited", true, market);
        String follower = installation("\"channels\":[\"" + market.pushId() + "\"]");

        Activity promote = Robolectric.buildActivity(VendorPromoteConfigurationActivity.class).setup().get();
        EditText content = promote.findViewById(R.id.content_text);
        idleUntil("market chosen", () -> content.getText().toString().contains(market.getName()));
        idleUntil("send offered", () -> sendVisible(promote));
        // A unique message keeps pushedTo, which matches on the exact alert text, from matching a
        // push logged by another test.
        String message = unique("Ripe peaches today ");
        content.setText(message);
        shadowOf(promote).clickMenuItem(R.id.action_send);
        assertEquals(new HashSet<>(Arrays.asList(follower)), pushedTo(message));
    }

    /**
     * A market vendor with an empty markets list is told to select one, and the send item stays
     * available to try again.
     */
    @Test
    public void marketVendorWithoutMarketsIsAskedToSelectOne() throws Exception {
        vendor("unlisted", true);
        Activity promote = Robolectric.buildActivity(VendorPromoteConfigurationActivity.class).setup().get();
        idleUntil("send offered", () -> sendVisible(promote));
        shadowOf(promote).clickMenuItem(R.id.action_send);
        assertEquals(promote.getString(R.string.select_one_market_label), latestToast());
        assertTrue(sendVisible(promote));
    }

    /**
     * A vendor outside markets pushes to installations near the vendor's stored location, and is
     * then held to one promotion a week. The home point is random, within ±60° latitude and ±170°
     * longitude so the offset points stay valid, which keeps installations left behind by earlier
     * tests out of range.
     */
    @Test
    public void otherVendorPromotesToNeighboursOnceAWeek() throws Exception {
        ParseGeoPoint home = new ParseGeoPoint(-60 + Math.random() * 120, -170 + Math.random() * 340);
        FMUser vendor = vendor("neighbour", false);
        vendor.setLocation(home);
        vendor.save();
        // A 0.01° latitude step is about 1.1 km north. The second device, 0.03° (about 3.3 km)
        // away, must not receive the push, so the target radius lies between the two.
        String near = installation(geoPoint(home.getLatitude() + 0.01, home.getLongitude()));
        installation(geoPoint(home.getLatitude() + 0.03, home.getLongitude()));

        Activity promote = Robolectric.buildActivity(VendorPromoteConfigurationActivity.class).setup().get();
        assertEquals(promote.getString(R.string.target_radius_text), ((TextView) promote.findViewById(R.id.target_textview)).getText().toString());
        idleUntil("send offered", () -> sendVisible(promote));
        shadowOf(promote).clickMenuItem(R.id.action_send);
        // Without a market the default text is the company name followed directly by
        // default_promotion_message.
        String message = vendor.getCompany() + promote.getString(R.string.default_promotion_message);
        assertEquals(new HashSet<>(Arrays.asList(near)), pushedTo(message));
        idleUntil("promotion saved", () -> !sendVisible(promote));

        // A second visit finds this week's promotion, shows the limit toast, and keeps sending
        // locked.
        Activity again = Robolectric.buildActivity(VendorPromoteConfigurationActivity.class).setup().get();
        idleUntil("limit", () -> again.getString(R.string.limit_once_per_week_text).equals(latestToast()));
        // Gives the screen time to finish updating after the toast, so the hidden-send and
        // disabled-text checks are not read too early.
        idleFor(500);
        assertFalse(sendVisible(again));
        assertFalse(again.findViewById(R.id.content_text).isEnabled());
    }

    /**
     * Two promotions with count 1 each give a header of "You have sent 2 to date."; with these
     * counts both the number of records and the sum of their counts are 2. The list has a header
     * plus one row per promotion, so 3 rows.
     */
    @Test
    public void promotionsSentAreListedWithTheirCount() throws Exception {
        FMUser vendor = signUp("sent");
        for (int i = 0; i < 2; i++) {
            FMPromotion promotion = new FMPromotion();
            promotion.setVendor(vendor);
            promotion.setCount(1);
            promotion.save();
        }
        Activity sent = Robolectric.buildActivity(VendorNotificationListActivity.class).setup().get();
        ListView list = sent.findViewById(android.R.id.list);
        idleUntilRows(list, 3);
        assertEquals("You have sent 2 to date.", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        // The row's date is formatted as yyyy-MM-dd, and the promotions were created today.
        String today = android.text.format.DateFormat.format("yyyy-MM-dd", new Date()).toString();
        assertEquals(today, ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.textviwe_date)).getText().toString());
    }

    /**
     * Reviews of 4 and 5 stars average 4.5, which the header shows with the five-star image as its
     * right-hand compound drawable. Rows 1 and 2 name each author as "last name, first name".
     */
    @Test
    public void reviewsAreListedUnderTheAverageStars() throws Exception {
        FMUser vendor = signUp("reviewed");
        review(vendor, "Ann", 4);
        review(vendor, "Bob", 5);
        // review() signs up each author, which changes the current user, so the vendor logs back
        // in before opening its own reviews.
        ParseUser.logIn(vendor.getEmail(), "secret");

        Activity reviews = Robolectric.buildActivity(VendorReviewsActivity.class).setup().get();
        ListView list = reviews.findViewById(android.R.id.list);
        idleUntilRows(list, 3);
        TextView header = (TextView) list.getAdapter().getView(0, null, list);
        assertEquals(reviews.getString(R.string.average_stars_text), header.getText().toString());
        // Index 2 of getCompoundDrawables is the right-hand drawable.
        assertEquals(R.drawable.starssmall_5, shadowOf(header.getCompoundDrawables()[2]).getCreatedFromResId());
        Set<String> authors = new HashSet<>();
        for (int i = 1; i < 3; i++) {
            authors.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.userTextView)).getText().toString());
        }
        assertEquals(new HashSet<>(Arrays.asList("Smith, Ann", "Smith, Bob")), authors);
    }

    /**
     * One 1-star review and 25 newer 5-star reviews. Once both pages are loaded the average is (1
     * + 25×5) / 26 = 126/26 ≈ 4.85, still drawn with the five-star image. A user with no reviews
     * gets the header text but no star image.
     */
    @Test
    public void averageStarsCoverEveryLoadedPageAndNoReviewsShowNone() throws Exception {
        FMUser vendor = signUp("paged");
        FMVendorReview oldest = new FMVendorReview();
        oldest.setVendor(vendor);
        oldest.setStars(1);
        oldest.save();
        List<FMVendorReview> newer = new ArrayList<>();
        for (int i = 0; i < 25; i++) {
            FMVendorReview review = new FMVendorReview();
            review.setVendor(vendor);
            review.setStars(5);
            newer.add(review);
        }
        // saveAll stores the 25 in one batch after the single oldest review, so the oldest comes
        // last in a newest-first order.
        ParseObject.saveAll(newer);

        Activity reviews = Robolectric.buildActivity(VendorReviewsActivity.class).setup().get();
        ListView list = reviews.findViewById(android.R.id.list);
        // 27 rows: the header, the first page of reviews, and one more row. The oldest review only
        // arrives with the next page.
        idleUntilRows(list, 27);
        ((ParseQueryAdapter<?>) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).loadNextPage();
        idleUntil("second page", () -> ids(list).contains(oldest.getObjectId()));
        TextView header = (TextView) list.getAdapter().getView(0, null, list);
        assertEquals(R.drawable.starssmall_5, shadowOf(header.getCompoundDrawables()[2]).getCreatedFromResId());

        // Signing up makes a vendor without reviews the current user for the second screen.
        signUp("unreviewed");
        Activity none = Robolectric.buildActivity(VendorReviewsActivity.class).setup().get();
        ListView empty = none.findViewById(android.R.id.list);
        // The header view is taken before loading ends, so the text check below waits for it to be
        // filled in.
        TextView top = (TextView) empty.getAdapter().getView(0, null, empty);
        idleUntil("loaded", () -> none.getString(R.string.average_stars_text).equals(top.getText().toString()));
        assertNull(top.getCompoundDrawables()[2]);
    }

    /**
     * A vendor who has not verified their email sees a notice on the products screen. Its negative
     * button sends a second verification mail, and opening the link in that mail marks the user
     * verified. A later visit then shows no notice.
     */
    @Test
    public void unverifiedVendorIsAskedToVerifyResendsAndTheMailedLinkVerifies() throws Exception {
        FMUser vendor = signUp("unverified");
        // Signing up already sent one verification mail, so the resend shows up as the second one.
        verificationMails(vendor, 1); // sign-up's
        Activity products = Robolectric.buildActivity(VendorProductListActivity.class, dashboardIntent()).setup().get();
        idleUntil("notice", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(products.getString(R.string.email_verification_title_label), shadowOf(notice).getTitle().toString());
        notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        String text = verificationMails(vendor, 2).get(1).getString("text");
        // Takes everything from the first occurrence of the local server's base URL to the end of
        // the mail text, trimmed, as the verification link.
        String link = text.substring(text.indexOf("http://127.0.0.1:1337/")).trim();
        assertEquals(200, ((HttpURLConnection) new URL(link).openConnection()).getResponseCode());
        assertTrue(ParseUser.getQuery().get(vendor.getObjectId()).getBoolean("emailVerified"));
        // the next visit answers first from the query cache the unverified visit filled, then refreshes it
        Robolectric.buildActivity(VendorProductListActivity.class, dashboardIntent()).setup();
        idleFor(3000);
        // This visit comes after the cached and refreshed visit above, so it sees the verified
        // state and must not add the "Email Verified" fragment.
        Activity verified = Robolectric.buildActivity(VendorProductListActivity.class, dashboardIntent()).setup().get();
        idleFor(3000);
        assertNull(verified.getFragmentManager().findFragmentByTag("Email Verified"));
    }

    /** Waits for the mail stand-in to keep this many verification mails to the user; returns them. */
    private static List<JSONObject> verificationMails(FMUser user, int count) {
        // The log file is read whole on every poll, so the list is cleared first to avoid counting
        // the same mail twice. A mail counts when it is sent to the user's email and its subject
        // starts with "Please verify".
        File file = new File(System.getProperty("parse.stateDir"), "mail.jsonl");
        List<JSONObject> mails = new ArrayList<>();
        idleUntil(count + " verification mails", () -> {
            mails.clear();
            if (!file.exists()) return false;
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                JSONObject mail = new JSONObject(line);
                if (user.getEmail().equals(mail.getString("to")) && mail.getString("subject").startsWith("Please verify")) {
                    mails.add(mail);
                }
            }
            return mails.size() >= count;
        });
        // The poll stops at count or more, so this exact check fails if extra verification mails
        // were sent.
        assertEquals(count, mails.size());
        return mails;
    }

    private static Intent dashboardIntent() {
        // Sets the plan flag to true, as the dashboard does for a vendor on the free plan (see
        // VendorTest).
        return new Intent().putExtra(VendorMainMenuFragment.PLAN_IDENTIFIER, true);
    }

    private static boolean sendVisible(Activity promote) throws Exception {
        // Reads the prepared menu rather than the activity's own menu field, so it reflects the
        // latest visibility changes.
        return optionsMenu(promote).findItem(R.id.action_send).isVisible();
    }

    /** The options menu as the window last prepared it (the action bar's items). */
    static Menu optionsMenu(Activity activity) throws Exception {
        // Calls the window's non-public getPanelState for the options panel, then reads the menu
        // field of the state it returns. Both are looked up by name, so a window class without
        // them makes this throw.
        Method panel = activity.getWindow().getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
        panel.setAccessible(true);
        Object state = panel.invoke(activity.getWindow(), Window.FEATURE_OPTIONS_PANEL, true);
        Field menu = state.getClass().getDeclaredField("menu");
        menu.setAccessible(true);
        return (Menu) menu.get(state);
    }

    private static String name(ListView markets, int row) {
        // The cast requires the adapter's items at these positions to be USDAMarket objects.
        return ((USDAMarket) markets.getAdapter().getItem(row)).getName();
    }

    private static void review(FMUser vendor, String firstName, int stars) throws Exception {
        // Each author is a new signed-up user, which leaves that author as the current user.
        FMUser author = signUp("reviewer");
        author.setFirstName(firstName);
        author.setLastName("Smith");
        author.save();
        FMVendorReview review = new FMVendorReview();
        review.setVendor(vendor);
        review.setAuthor(author);
        review.setStars(stars);
        review.setComment("Fresh");
        review.save();
    }

    static USDAMarket market(String name) throws Exception {
        USDAMarket market = new USDAMarket();
        // A unique name lets a search by name find only this market.
        market.setName(unique(name));
        market.save();
        return market;
    }

    /** A new signed-in vendor with a company, published, in the given markets. */
    static FMUser vendor(String name, boolean marketVendor, USDAMarket... markets) throws Exception {
        // Signs up and saves a published vendor with a unique company name. The varargs markets
        // are copied into a new ArrayList, so an empty call stores an empty list.
        FMUser vendor = signUp(name);
        vendor.setIsVendor(true);
        vendor.setIsPublished(true);
        vendor.setCompany(unique("Farm "));
        vendor.setIsMarketVendor(marketVendor);
        vendor.setMarkets(new ArrayList<>(Arrays.asList(markets)));
        vendor.save();
        return vendor;
    }

    private static String geoPoint(double latitude, double longitude) {
        // Builds a JSON fragment in Parse's GeoPoint form for installation(). The coordinates use
        // Java's default double formatting.
        return "\"geoPoint\":{\"__type\":\"GeoPoint\",\"latitude\":" + latitude + ",\"longitude\":" + longitude + "}";
    }

    /** Saves another device's installation with the given fields; returns its objectId. */
    static String installation(String fields) throws Exception {
        // Creates the installation over REST with a random installationId and the given fields
        // spliced into the JSON body. It returns null if the response has no objectId.
        return master("POST", "installations", "{\"deviceType\":\"android\",\"installationId\":\""
                + java.util.UUID.randomUUID() + "\"," + fields + "}").optString("objectId", null);
    }

    static JSONObject master(String method, String path, String body) throws Exception {
        // Sends a request with the master key, so access rules do not apply. The body is written
        // even for methods that may ignore it. The response is read whole using the \A delimiter,
        // which matches only at the start of the input. An error status makes getInputStream throw
        // instead of returning a body.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
        c.setRequestProperty("X-Parse-Master-Key", "testMasterKey");
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    /** Waits for the push stand-in to keep a push of this message; returns its installations. */
    static Set<String> pushedTo(String message) {
        // Returns the installations of the first logged push whose data.alert equals the message
        // exactly. The set is filled only in the pass that returns true, so re-reading the whole
        // file on each poll adds no duplicates.
        File file = new File(System.getProperty("parse.stateDir"), "push.jsonl");
        Set<String> to = new HashSet<>();
        idleUntil("push of " + message, () -> {
            if (!file.exists()) return false;
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                JSONObject push = new JSONObject(line);
                if (message.equals(push.getJSONObject("data").optString("alert"))) {
                    JSONArray installations = push.getJSONArray("installations");
                    for (int i = 0; i < installations.length(); i++) {
                        to.add(installations.getJSONObject(i).getString("objectId"));
                    }
                    return true;
                }
            }
            return false;
        });
        return to;
    }
}
