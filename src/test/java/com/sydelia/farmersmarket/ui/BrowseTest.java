/*
 * Exercises browsing for visitors and signed-in users. This covers finding markets by location and
 * by name, listing a market's vendors and a vendor's products, and following, favouriting,
 * reporting and reviewing, along with the market and vendor detail screens. Each test creates its
 * own uniquely named rows in the shared Parse backend with the private helpers at the bottom. It
 * switches user with signUp, logIn and logOut, then builds screens with the same extras the app
 * passes. Loads are asynchronous, so checks poll with idleUntil, and clickAndToast resets toasts
 * before tapping so that only the reaction to that tap counts.
 */
package com.sydelia.farmersmarket.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.sydelia.farmersmarket.AppTestCase;
import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.*;
import com.sydelia.farmersmarket.ui.user.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BrowseTest extends AppTestCase {

    @Test
    public void publishedMarketsNearbyAndByNameOpenTheirVendors() throws Exception {
        // the device's last fix: a random spot, so other tests' markets are not near it
        Location here = new Location("test");
        // Latitude falls in [-50, 50) and longitude in [-150, 150), so markets made around other
        // tests' random spots are unlikely to be close to this one.
        here.setLatitude(Math.random() * 100 - 50);
        here.setLongitude(Math.random() * 300 - 150);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Every provider gets the same fix, whichever one the screen asks for.
        for (String provider : locations.getAllProviders()) shadowOf(locations).setLastKnownLocation(provider, here);
        String token = unique("m");
        USDAMarket near = market("Near " + token, new ParseGeoPoint(here.getLatitude(), here.getLongitude()));
        // One degree of latitude north is about 111 km, which the test expects to fall outside the
        // nearby list.
        USDAMarket far = market("Far " + token, new ParseGeoPoint(here.getLatitude() + 1, here.getLongitude()));
        // Sits on the same spot as the near market but is unpublished, so it must stay out of both
        // the nearby results and the name results.
        USDAMarket hidden = market("Hidden " + token, near.getGeoPoint());
        hidden.put("isPublished", false);
        hidden.save();

        UserMainActivity main = Robolectric.buildActivity(UserMainActivity.class).setup().get();
        // Drawer entry 2 puts the market list into content_frame.
        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(2);
        idleUntil("markets", () -> main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof UserMarketListFragment);
        ListView list = ((UserMarketListFragment) main.getFragmentManager().findFragmentById(R.id.content_frame)).getListView();
        idleUntil("nearby market", () -> ids(list).contains(near.getObjectId()));
        assertFalse(ids(list).contains(far.getObjectId()));
        assertFalse(ids(list).contains(hidden.getObjectId()));

        ((SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.action_search).getActionView()).setQuery(token, true);
        // Searching for the shared token finds both markets by name, whatever their distance.
        idleUntil("found by name", () -> ids(list).contains(far.getObjectId()) && ids(list).contains(near.getObjectId()));
        assertFalse(ids(list).contains(hidden.getObjectId()));

        // Tapping a market opens its vendor list, with the market id and name passed as extras.
        shadowOf(list).performItemClick(ids(list).indexOf(far.getObjectId()));
        Intent opened = opened(main, UserVendorListActivity.class);
        assertEquals(far.getObjectId(), opened.getStringExtra(UserMainActivity.IDENTIFIER));
        assertEquals(far.getName(), opened.getStringExtra(UserMainActivity.MARKET_NAME));
    }

    @Test
    public void marketListsApprovedVendorsNewestFirstByType() throws Exception {
        // No location is needed here, so market(name, null) leaves geoPoint unset.
        USDAMarket market = market(unique("Vendors "), null);
        // Each call signs up a new current vendor; only vendors that are both approved and
        // published may be listed.
        FMAccess eggs = vendor(market, true, true, "Eggs");
        FMAccess honey = vendor(market, true, true, "Honey");
        FMAccess unapproved = vendor(market, false, true, "Eggs");
        FMAccess unpublished = vendor(market, true, false, "Eggs");
        // The list is viewed as a visitor.
        ParseUser.logOut();

        UserVendorListActivity vendors = vendorList(market);
        assertEquals(market.getName(), vendors.getActionBar().getTitle().toString());
        ListView list = vendors.getListView();
        idleUntil("vendors", () -> ids(list).containsAll(Arrays.asList(eggs.getObjectId(), honey.getObjectId())));
        List<String> ids = ids(list);
        // Honey was saved after eggs, so newest-first order puts honey above eggs.
        assertTrue(ids.indexOf(honey.getObjectId()) < ids.indexOf(eggs.getObjectId()));
        assertFalse(ids.contains(unapproved.getObjectId()));
        assertFalse(ids.contains(unpublished.getObjectId()));

        // Tapping a vendor opens its shop, keyed by the seller's user id.
        shadowOf(list).performItemClick(ids.indexOf(eggs.getObjectId()));
        assertEquals(eggs.getSeller().getObjectId(), opened(vendors, UserProductListActivity.class).getStringExtra("ID_IDENTIFIER"));

        // Eggs narrows the list. Switching back to All then expects Eggs to be the ticked current
        // type.
        chooseType(vendors, "All", "Eggs");
        idleUntil("eggs only", () -> ids(list).contains(eggs.getObjectId()) && !ids(list).contains(honey.getObjectId()));
        chooseType(vendors, "Eggs", "All");

        // A market without vendors shows the help text as the list's first row.
        UserVendorListActivity empty = vendorList(market(unique("Empty "), null));
        TextView header = (TextView) empty.getListView().getAdapter().getView(0, null, empty.getListView());
        idleUntil("help header", () -> empty.getString(R.string.ask_user_help).equals(header.getText().toString()));
    }

    /** Opens the type filter from the vendor list; the current type is ticked; a tap returns another. */
    private static void chooseType(UserVendorListActivity vendors, String current, String choice) {
        shadowOf(vendors).clickMenuItem(R.id.action_filter);
        Intent filter = nextStartedActivity(vendors);
        SellerTypeFilterListActivity screen = Robolectric.buildActivity(SellerTypeFilterListActivity.class, filter).setup().get();
        ListView types = screen.getListView();
        // The ticked row must match the current type before anything is chosen.
        assertEquals(current, types.getItemAtPosition(types.getCheckedItemPosition()));
        // Walks the rows up to the position of the choice, then taps it.
        int position = 0;
        while (!choice.equals(types.getItemAtPosition(position))) position++;
        shadowOf(types).performItemClick(position);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        // The chosen type comes back under the key held in the filter_type_identifier string
        // resource.
        assertEquals(choice, result.getStringExtra(vendors.getString(R.string.filter_type_identifier)));
        // Delivers the result to the vendor list as if the filter screen had finished.
        shadowOf(vendors).receiveResult(filter, Activity.RESULT_OK, result);
    }

    @Test
    public void marketDetailsEditableOnlyByItsManager() throws Exception {
        // An FMManagerMarket row made below links this user to the market, and only that user may
        // edit it.
        FMUser manager = signUp("manager");
        manager.setIsMarketAdmin(true);
        manager.save();
        USDAMarket market = market(unique("Detail "), null);
        market.setStreet("1 Main St");
        market.put("city", "Austin");
        market.put("State", "TX");
        market.put("zip", "78701");
        market.setWebsite("example.org");
        market.setSeason1Time("Sat 9-1");
        // A type column set to Y shows up in the type line as 'Eggs, '.
        market.put("Eggs", "Y");
        market.save();
        FMManagerMarket managed = new FMManagerMarket();
        managed.setManager(manager);
        managed.setMarket(market);
        managed.save();
        // Checked as a visitor first: the fields are read-only and the save item is hidden.
        ParseUser.logOut();

        UserVendorListActivity vendors = vendorList(market);
        shadowOf(vendors).clickMenuItem(R.id.action_market_detail);
        Intent detailIntent = opened(vendors, UserMarketDetailActivity.class);
        Activity detail = Robolectric.buildActivity(UserMarketDetailActivity.class, detailIntent).setup().get();
        EditText name = detail.findViewById(R.id.market_name_textview);
        idleUntil("market shown", () -> market.getName().equals(name.getText().toString()));
        // City, state and zip are joined as 'Austin, TX 78701', and the season time fills the
        // description view.
        assertEquals(Arrays.asList("1 Main St", "Austin, TX 78701", "Sat 9-1", "example.org", "Eggs, "), texts(detail,
                R.id.market_address_textview, R.id.market_city_state_textview, R.id.market_description_textview,
                R.id.market_website_textview, R.id.market_type_textview));
        assertFalse(name.isEnabled());
        assertFalse(shadowOf(detail).getOptionsMenu().findItem(R.id.action_save).isVisible());

        // Signs back in as the manager; a new detail screen built from the same intent must come
        // up editable.
        ParseUser.logIn(manager.getUsername(), "secret");
        Activity edit = Robolectric.buildActivity(UserMarketDetailActivity.class, detailIntent).setup().get();
        EditText editName = edit.findViewById(R.id.market_name_textview);
        idleUntil("editable", () -> editName.isEnabled() && editName.length() > 0);
        assertTrue(shadowOf(edit).getOptionsMenu().findItem(R.id.action_save).isVisible());
        ((EditText) edit.findViewById(R.id.market_description_textview)).setText("");
        // An emptied description blocks saving with the missing-info toast and keeps the screen
        // open.
        shadowOf(edit).clickMenuItem(R.id.action_save);
        assertEquals(edit.getString(R.string.info_missing_label), latestToast());
        assertFalse(edit.isFinishing());

        ((EditText) edit.findViewById(R.id.market_description_textview)).setText("Sun 8-12");
        String renamed = "Renamed " + market.getName();
        editName.setText(renamed);
        // With the description filled in, saving stores the new name and season time and then
        // closes the screen.
        clickAndToast(edit, R.id.action_save, edit.getString(R.string.saved_text));
        assertTrue(edit.isFinishing());
        market.fetch();
        assertEquals(renamed, market.getName());
        assertEquals("Sun 8-12", market.getSeason1Time());
    }

    @Test
    public void marketDetailsLeftBeforeTheyLoad() throws Exception {
        USDAMarket market = market(unique("Left "), null);
        // The screen is torn down before its market query can answer.
        leaveWhileLoading(Robolectric.buildActivity(UserMarketDetailActivity.class,
                new Intent().putExtra(UserMainActivity.IDENTIFIER, market.getObjectId())));
    }

    /** Opens a screen and leaves it at once; its load answers after that, which must not crash. */
    private static void leaveWhileLoading(ActivityController<?> screen) {
        // Runs create through destroy with no idling in between, then idles 3000 ms so the pending
        // callbacks run only afterwards.
        screen.create().start().resume().pause().stop().destroy();
        idleFor(3000);
    }

    @Test
    public void followMarketSavesItAndItsChannel() throws Exception {
        USDAMarket market = market(unique("Follow "), null);
        // A visitor's follow tap only asks them to sign up or log in.
        UserVendorListActivity visitor = vendorList(market);
        shadowOf(visitor).clickMenuItem(R.id.action_favorites);
        assertEquals(visitor.getString(R.string.please_signup_or_login), latestToast());

        FMUser user = signUp("follower");
        UserVendorListActivity vendors = vendorList(market);
        // Following needs the loaded market, read here from the private mMarket.
        idleUntil("market loaded", () -> ReflectionHelpers.getField(vendors, "mMarket") != null);
        idleFor(1500); // the screen's own "already followed?" check runs meanwhile
        // The first tap saves a follow row. The second finds that row and reports following, and
        // the row must point at the market with this user.
        clickAndToast(vendors, R.id.action_favorites, vendors.getString(R.string.saved_text));
        clickAndToast(vendors, R.id.action_favorites, vendors.getString(R.string.you_are_following_text));
        assertEquals(user.getObjectId(), savedBy(FMFavoriteMarket.class, "market", market));
        // Following also subscribes the installation to the market's push channel,
        // market.pushId(), which arrives asynchronously.
        idleUntil("channel", () -> ParseInstallation.getCurrentInstallation().getList("channels") != null
                && ParseInstallation.getCurrentInstallation().getList("channels").contains(market.pushId()));
    }

    @Test
    public void reportMarketVendorAndProduct() throws Exception {
        // shopVendor signs up the vendor and signUp then makes the reporter current, so all three
        // reports below come from the reporter.
        FMUser vendor = shopVendor("Reported ", null);
        FMProduct product = product(vendor, "Jam", true);
        USDAMarket market = market(unique("Reported "), null);
        FMUser user = signUp("reporter");

        UserVendorListActivity vendors = vendorList(market);
        idleUntil("market loaded", () -> ReflectionHelpers.getField(vendors, "mMarket") != null);
        // Each report tap saves a row naming the reporter and shows a thank-you toast.
        clickAndToast(vendors, R.id.action_report, vendors.getString(R.string.thank_you_text));
        assertEquals(user.getObjectId(), savedBy(FMReportedMarket.class, "market", market));

        UserProductListActivity shop = shop(vendor);
        // The shop screen's thank-you is a literal text rather than the string resource.
        clickAndToast(shop, R.id.action_report, "We have received your report. Thank you!");
        assertEquals(user.getObjectId(), savedBy(FMReportedVendor.class, "vendor", vendor));

        UserProductDetailActivity page = productPage(product);
        clickAndToast(page, R.id.action_report, page.getString(R.string.thank_you_text));
        assertEquals(user.getObjectId(), savedBy(FMReportedProduct.class, "product", product));
    }

    @Test
    public void shopListsPublishedProductsUnderItsMessage() throws Exception {
        // The vendor's message becomes the shop list's first row, above the products.
        FMUser vendor = shopVendor("Shop ", "At the market on Saturday");
        // Created in the order eggs, draft, honey; the draft is unpublished and must not appear.
        FMProduct older = product(vendor, "Eggs", true);
        FMProduct draft = product(vendor, "Draft", false);
        FMProduct newer = product(vendor, "Honey", true);
        ParseUser.logOut();

        UserProductListActivity shop = shop(vendor);
        ListView list = shop.getListView();
        idleUntil("products", () -> ids(list).containsAll(Arrays.asList(older.getObjectId(), newer.getObjectId())));
        List<String> ids = ids(list);
        assertTrue(ids.indexOf(newer.getObjectId()) < ids.indexOf(older.getObjectId()));
        assertFalse(ids.contains(draft.getObjectId()));
        // Three rows are the message row and the two published products.
        idleUntilRows(list, 3);
        assertEquals("At the market on Saturday", ((TextView) list.getChildAt(0)).getText().toString());

        shadowOf(list).performItemClick(ids.indexOf(older.getObjectId()));
        assertEquals(older.getObjectId(), opened(shop, UserProductDetailActivity.class).getStringExtra("ID_IDENTIFIER"));
        // The menu item opens the vendor's profile, keyed by the vendor's user id.
        shadowOf(shop).clickMenuItem(R.id.action_view_vendor);
        assertEquals(vendor.getObjectId(), opened(shop, UserVendorDetailActivity.class).getStringExtra("ID_IDENTIFIER"));
    }

    @Test
    public void followVendorAndFavouriteProduct() throws Exception {
        FMUser vendor = shopVendor("Followed ", null);
        FMProduct product = product(vendor, "Bread", true);
        ParseUser.logOut();
        UserProductDetailActivity visitorPage = productPage(product);
        // Favouriting as a visitor is refused with the login toast.
        shadowOf(visitorPage).clickMenuItem(R.id.action_favorites);
        assertEquals(visitorPage.getString(R.string.please_signup_or_login), latestToast());

        FMUser user = signUp("fan");
        UserProductListActivity shop = shop(vendor);
        // Idles so the screen's own already-followed check finishes before the first tap.
        idleFor(1500);
        // Expects a save and then an already-followed notice. The shop uses literal texts here,
        // while the product page below uses resources.
        clickAndToast(shop, R.id.action_favorites, "Saved");
        clickAndToast(shop, R.id.action_favorites, "You have already followed this vendor");
        assertEquals(user.getObjectId(), savedBy(FavoriteVendor.class, "vendor", vendor));

        UserProductDetailActivity page = productPage(product);
        idleFor(1500);
        clickAndToast(page, R.id.action_favorites, page.getString(R.string.saved_text));
        clickAndToast(page, R.id.action_favorites, page.getString(R.string.you_are_following_text));
        assertEquals(user.getObjectId(), savedBy(FMFavoriteProduct.class, "product", product));
    }

    @Test
    public void vendorProfileAndContactIntents() throws Exception {
        FMUser vendor = shopVendor("Profile ", null);
        vendor.setContactName("Ann Farmer");
        vendor.setPhone("5125550100");
        vendor.setContactEmail("contact@" + vendor.getCompany().replace(" ", "") + ".example.com");
        vendor.setWebsite("farm.example.org");
        vendor.setTypes(new ArrayList<>(Arrays.asList("Eggs", "Honey")));
        vendor.setAddress1("2 Farm Rd");
        vendor.setCity("Austin");
        vendor.setState("TX");
        vendor.setZipcode("78702");
        // This location becomes the map intent's destination, printed with six decimals.
        vendor.setLocation(new ParseGeoPoint(30.5, -97.5));
        vendor.save();
        // A different signed-in user writes the review, because review() takes the current user as
        // the author.
        signUp("reader");
        FMVendorReview review = review(vendor, 5, "Lovely eggs");
        ParseUser.logOut();

        Activity profile = profile(vendor).get();
        // The types are joined with spaces, and the address puts a blank line before the city,
        // state and zip.
        assertEquals(Arrays.asList("Ann Farmer", vendor.getReadablePhoneNumber(), vendor.getContactEmail(), "farm.example.org",
                "Eggs Honey", "2 Farm Rd\n\nAustin, TX 78702"), texts(profile,
                R.id.ownerEdit, R.id.phoneEdit, R.id.emailEdit, R.id.websiteEdit, R.id.businessTypeEdit, R.id.addressEdit));
        ListView reviews = profile.findViewById(R.id.reviewList);
        idleUntil("review", () -> ids(reviews).contains(review.getObjectId()));

        // Tapping the phone opens an sms view intent on the readable phone number.
        profile.findViewById(R.id.phoneEdit).performClick();
        Intent sms = nextStartedActivity(profile);
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals(Uri.fromParts("sms", vendor.getReadablePhoneNumber(), null), sms.getData());
        profile.findViewById(R.id.emailEdit).performClick();
        // Tapping the email starts a chooser, and the mailto SENDTO intent travels as its
        // EXTRA_INTENT.
        Intent mail = nextStartedActivity(profile).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.fromParts("mailto", vendor.getContactEmail(), null), mail.getData());
        profile.findViewById(R.id.websiteEdit).performClick();
        assertEquals(Uri.parse("http://farm.example.org"), nextStartedActivity(profile).getData());
        profile.findViewById(R.id.addressEdit).performClick();
        Intent map = nextStartedActivity(profile);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertTrue(map.getData().toString().contains("daddr=30.500000,-97.500000"));
    }

    @Test
    public void vendorProfileLeftBeforeItLoads() throws Exception {
        FMUser vendor = shopVendor("Left ", null);
        leaveWhileLoading(Robolectric.buildActivity(UserVendorDetailActivity.class,
                new Intent().putExtra("ID_IDENTIFIER", vendor.getObjectId())));
    }

    @Test
    public void reviewSavedAndListedButVisitorSentToSignIn() throws Exception {
        FMUser vendor = shopVendor("Reviewed ", null);
        ParseUser.logOut();
        Activity visitorProfile = profile(vendor).get();
        // A visitor gets the sign-in toast, and no review form is started.
        shadowOf(visitorProfile).clickMenuItem(R.id.action_review);
        assertEquals(visitorProfile.getString(R.string.action_sign_in_register), latestToast());
        assertNull(nextStartedActivity(visitorProfile));

        FMUser reviewer = signUp("reviewer");
        ActivityController<UserVendorDetailActivity> controller = profile(vendor);
        Activity profile = controller.get();
        shadowOf(profile).clickMenuItem(R.id.action_review);
        UserReviewActivity form = Robolectric.buildActivity(UserReviewActivity.class, opened(profile, UserReviewActivity.class)).setup().get();
        idleUntil("vendor loaded", () -> ReflectionHelpers.getField(form, "mVendor") != null);
        ((RatingBar) form.findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) form.findViewById(R.id.reviewText)).setText("  Fresh and friendly ");
        // Saving stores 4 stars, the comment with its surrounding spaces trimmed, and the
        // signed-in reviewer as the author.
        clickAndToast(form, R.id.action_save, "Saved");
        assertTrue(form.isFinishing());
        FMVendorReview saved = ParseQuery.getQuery(FMVendorReview.class).whereEqualTo("vendor", vendor).getFirst();
        assertEquals(4, saved.getStars());
        assertEquals("Fresh and friendly", saved.getComment());
        assertEquals(reviewer.getObjectId(), saved.getAuthor().getObjectId());

        // Pausing and resuming the profile must reload its reviews, so the new one appears.
        controller.pause().resume();
        ListView reviews = profile.findViewById(R.id.reviewList);
        idleUntil("review listed", () -> ids(reviews).contains(saved.getObjectId()));
    }

    @Test
    public void productPageShowsItsDetails() throws Exception {
        FMUser vendor = shopVendor("Page ", null);
        vendor.setPickupNote("Pick up at the barn");
        vendor.save();
        FMProduct product = product(vendor, "Cheese", true);
        ParseUser.logOut();

        UserProductDetailActivity page = productPage(product);
        assertEquals("Cheese", text(page, R.id.textView2));
        assertEquals("Aged cheddar", text(page, R.id.textView4));
        // The price line ends with left over quantity from product(), 3 of 5, shown as 3.0/5.0.
        assertEquals(product.getFriendlyPrice() + ", 3.0/5.0", text(page, R.id.textView3));
        // The pickup note is shown after its title, a colon and a newline.
        assertEquals(page.getString(R.string.title_activity_vendor_pickup_note) + ":\nPick up at the barn", text(page, R.id.pickupNoteTextView));
    }

    /**
     * Sets geoPoint only when one is given; every market made here starts out published.
     */
    private static USDAMarket market(String name, ParseGeoPoint at) throws Exception {
        USDAMarket market = new USDAMarket();
        market.setName(name);
        if (at != null) market.put("geoPoint", at);
        market.put("isPublished", true);
        market.save();
        return market;
    }

    /** A signed-up (current) market vendor and its Access row. */
    private static FMAccess vendor(USDAMarket market, boolean approved, boolean published, String type) throws Exception {
        // Each call signs up a new user who stays current; callers log out afterwards to view the
        // screens as a visitor.
        FMUser vendor = signUp("vendor");
        vendor.setCompany(unique("Farm "));
        vendor.setIsMarketVendor(true);
        vendor.setIsPublished(published);
        // Ties the vendor to the market, while the FMAccess row's approval flag decides whether
        // the vendor is listed.
        vendor.setMarkets(new ArrayList<>(Arrays.asList(market)));
        vendor.setTypes(new ArrayList<>(Arrays.asList(type)));
        vendor.save();
        FMAccess access = new FMAccess();
        access.setSeller(vendor);
        access.setIsApproved(approved);
        access.save();
        return access;
    }

    /** A signed-up (current) vendor with a company and a shop message. */
    private static FMUser shopVendor(String company, String message) throws Exception {
        FMUser vendor = signUp("shop");
        vendor.setCompany(unique(company));
        if (message != null) vendor.setVendorMessage(message);
        vendor.save();
        return vendor;
    }

    /**
     * Uses a fixed description, price and stock (quantity 5, 3 left), which the details test reads
     * back.
     */
    private static FMProduct product(FMUser vendor, String title, boolean published) throws Exception {
        FMProduct product = new FMProduct();
        product.setAuthor(vendor);
        product.setTitle(title);
        product.setDescription("Aged cheddar");
        product.setUnitPrice(2.5);
        product.setPriceUnit("lb");
        product.setQuantity(5);
        product.setLeft(3);
        product.setIsPublished(published);
        product.save();
        return product;
    }

    private static FMVendorReview review(FMUser vendor, int stars, String comment) throws Exception {
        FMVendorReview review = new FMVendorReview();
        // The author is the current user, so someone must be signed in before calling this.
        review.setAuthor(FMUser.currentUser());
        review.setVendor(vendor);
        review.setStars(stars);
        review.setComment(comment);
        review.save();
        return review;
    }

    private static UserVendorListActivity vendorList(USDAMarket market) {
        Intent intent = new Intent().putExtra(UserMainActivity.IDENTIFIER, market.getObjectId())
                .putExtra(UserMainActivity.MARKET_NAME, market.getName());
        return Robolectric.buildActivity(UserVendorListActivity.class, intent).setup().get();
    }

    private static UserProductListActivity shop(FMUser vendor) {
        UserProductListActivity shop = Robolectric.buildActivity(UserProductListActivity.class,
                new Intent().putExtra("ID_IDENTIFIER", vendor.getObjectId())).setup().get();
        // Waits for the title to show the vendor's company, which means the shop has loaded. The
        // null check comes first because the title is unset until then.
        idleUntil("shop", () -> shop.getActionBar().getTitle() != null && vendor.getCompany().equals(shop.getActionBar().getTitle().toString()));
        return shop;
    }

    private static UserProductDetailActivity productPage(FMProduct product) {
        UserProductDetailActivity page = Robolectric.buildActivity(UserProductDetailActivity.class,
                new Intent().putExtra("ID_IDENTIFIER", product.getObjectId())).setup().get();
        idleUntil("product", () -> product.getTitle().equals(text(page, R.id.textView2)));
        return page;
    }

    private static ActivityController<UserVendorDetailActivity> profile(FMUser vendor) {
        ActivityController<UserVendorDetailActivity> profile = Robolectric.buildActivity(UserVendorDetailActivity.class,
                new Intent().putExtra("ID_IDENTIFIER", vendor.getObjectId())).setup();
        // Returns the controller rather than the activity, so a test can pause and resume the
        // profile.
        idleUntil("profile", () -> vendor.getCompany().equals(text(profile.get(), R.id.businessEdit)));
        return profile;
    }

    private static Intent opened(Activity from, Class<?> screen) {
        // Takes the next started activity and asserts which screen it targets.
        Intent intent = nextStartedActivity(from);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void clickAndToast(Activity activity, int item, String toast) {
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(item);
        idleUntil(toast, () -> toast.equals(latestToast()));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> texts(Activity activity, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) texts.add(text(activity, id));
        return texts;
    }

    /** The user of the first row of a class that points at the item. */
    private static String savedBy(Class<? extends ParseObject> rows, String key, ParseObject item) throws Exception {
        // Takes the first row whose key points at the item and returns the id from that row's user
        // pointer; each test makes only one such row per item.
        return ParseQuery.getQuery(rows).whereEqualTo(key, item).getFirst().getParseUser("user").getObjectId();
    }
}
