/*
 * Drives the user's account flows end to end against the Parse stub server: sign-up and log-in
 * with their input checks, the account screen's rows and sign-out, saving contact info, saved
 * cards, favorites, and the customer's own orders and reservations. Each test builds real
 * activities with Robolectric and clicks views or list items. It then idles the looper until Parse
 * answers, before asserting on toasts, started intents and the objects stored on the server.
 * Private helpers submit the sign-in form, open the account list, open a row from a dialog, swipe
 * rows and ask the server whether an object was deleted. Every user the tests sign up becomes the
 * current user, so the user who browses is always signed up last.
 */
package com.sydelia.farmersmarket.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseAnonymousUtils;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.sydelia.farmersmarket.AppTestCase;
import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMCreditCard;
import com.sydelia.farmersmarket.model.FMFavoriteMarket;
import com.sydelia.farmersmarket.model.FMFavoriteProduct;
import com.sydelia.farmersmarket.model.FMOrder;
import com.sydelia.farmersmarket.model.FMProduct;
import com.sydelia.farmersmarket.model.FMReservation;
import com.sydelia.farmersmarket.model.FMUser;
import com.sydelia.farmersmarket.model.FavoriteVendor;
import com.sydelia.farmersmarket.model.USDAMarket;
import com.sydelia.farmersmarket.ui.favorite.FavoriteMarketListActivity;
import com.sydelia.farmersmarket.ui.favorite.FavoriteProductListActivity;
import com.sydelia.farmersmarket.ui.favorite.FavoriteVendorListActivity;
import com.sydelia.farmersmarket.ui.login.SignUpOrLogInActivity;
import com.sydelia.farmersmarket.ui.manager.BFFMarketManagerActivity;
import com.sydelia.farmersmarket.ui.user.FMOrderDetailActivity;
import com.sydelia.farmersmarket.ui.user.UserAccountFragment;
import com.sydelia.farmersmarket.ui.user.UserContactInfoActivity;
import com.sydelia.farmersmarket.ui.user.UserMainActivity;
import com.sydelia.farmersmarket.ui.user.UserPaymentMethodsActivity;
import com.sydelia.farmersmarket.ui.user.UserProductDetailActivity;
import com.sydelia.farmersmarket.ui.user.UserProductListActivity;
import com.sydelia.farmersmarket.ui.user.UserVendorListActivity;
import com.sydelia.farmersmarket.ui.vendor.FMReservationDetailActivity;
import com.sydelia.farmersmarket.ui.vendor.VendorMainMenuFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

public class AccountTest extends AppTestCase {

    @Test
    public void signUpThenLogOutAndLogInAgain() throws Exception {
        // With no signed-up account, clicking the footer opens the sign-in screen.
        UserMainActivity main = Robolectric.buildActivity(UserMainActivity.class).setup().get();
        main.findViewById(R.id.user_footer_view).performClick();
        Intent intent = nextStartedActivity(main);
        assertEquals(SignUpOrLogInActivity.class.getName(), intent.getComponent().getClassName());

        String email = unique("new") + "@example.com";
        // The same intent is reused for the log-in at the end. For sign-up, the repeated password
        // must match the password.
        SignUpOrLogInActivity signUp = submit(intent, email, "secret", "secret", R.id.signUpButton);
        Intent back = returned(signUp);
        assertFalse(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()));
        assertEquals(email, ParseUser.getCurrentUser().getUsername());
        assertEquals(email, ParseUser.getCurrentUser().getEmail());
        // The id is kept to prove that logging in later returns this same account and does not
        // create a new one.
        String id = ParseUser.getCurrentUser().getObjectId();
        main = Robolectric.buildActivity(UserMainActivity.class, back).setup().get();
        // The footer shows the part of the email before the '@', which here is "new" followed by
        // eight random characters.
        assertEquals(email.split("@")[0], ((TextView) main.findViewById(R.id.name_textView)).getText().toString());

        ParseUser.logOut();
        // Log-in ignores the repeated-password field, so it is left empty.
        returned(submit(intent, email, "secret", "", R.id.logInButton));
        assertEquals(id, ParseUser.getCurrentUser().getObjectId());
    }

    @Test
    public void signUpAndLogInChecksOnlyShowTheirMessage() throws Exception {
        String known = signUp("known").getEmail();
        ParseUser.logOut();
        Intent intent = new Intent();
        // Each case gives the email, password, repeated password, button and expected message.
        // Every case is rejected before reaching the server: no activity starts and the user stays
        // anonymous.
        Object[][] cases = {
                {"", "secret", "secret", R.id.signUpButton, R.string.error_blank_username},
                {unique("a") + "@example.com", "", "", R.id.signUpButton, R.string.error_blank_password},
                {unique("not-an-email"), "secret", "secret", R.id.signUpButton, R.string.error_invalid_email},
                {unique("b") + "@example.com", "secret", "other", R.id.signUpButton, R.string.error_mismatched_passwords},
                {"", "secret", "", R.id.logInButton, R.string.error_blank_username},
                {known, "", "", R.id.logInButton, R.string.error_blank_password}};
        for (Object[] c : cases) {
            SignUpOrLogInActivity screen = submit(intent, (String) c[0], (String) c[1], (String) c[2], (Integer) c[3]);
            assertEquals(screen.getString((Integer) c[4]), latestToast());
            // Gives a server call that was wrongly started time to finish, before the test asserts
            // that nothing was opened.
            idleFor(500);
            assertNull(shadowOf(screen).peekNextStartedActivity());
            assertTrue(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()));
        }

        final SignUpOrLogInActivity wrong = submit(intent, known, "wrong", "", R.id.logInButton);
        // A wrong password passes the local checks, so this message comes from the server, and the
        // test has to wait for it.
        idleUntil("server error", () -> "Invalid username/password.".equals(latestToast()));
        assertNull(shadowOf(wrong).peekNextStartedActivity());
        assertTrue(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()));
    }

    @Test
    public void accountRowsOpenTheirScreensAndSignOutLeavesAVisitor() throws Exception {
        FMUser user = signUp("account");
        UserMainActivity main = Robolectric.buildActivity(UserMainActivity.class).setup().get();
        ListView rows = account(main, main.findViewById(R.id.user_footer_view));
        assertEquals(user.getEmail(), main.getActionBar().getTitle().toString());
        // A plain user has eight account rows. Row 7 is sign-out.
        assertEquals(8, rows.getAdapter().getCount());
        // Positions 2 and 3 are null because those rows open dialogs rather than screens;
        // myOrdersAndReservationsOpenAsTheCustomer covers them.
        Class<?>[] screens = {UserContactInfoActivity.class, UserPaymentMethodsActivity.class, null, null,
                FavoriteMarketListActivity.class, FavoriteVendorListActivity.class, FavoriteProductListActivity.class};
        for (int i = 0; i < screens.length; i++) {
            if (screens[i] != null) {
                shadowOf(rows).performItemClick(i);
                assertEquals(screens[i].getName(), nextStartedActivity(main).getComponent().getClassName());
            }
        }

        shadowOf(rows).performItemClick(7);
        Intent visitor = nextStartedActivity(main);
        assertEquals(UserMainActivity.class.getName(), visitor.getComponent().getClassName());
        // Sign-out restarts the main screen with FLAG_ACTIVITY_CLEAR_TOP and leaves an anonymous
        // current user, so the rebuilt screen's footer offers sign-in again.
        assertTrue((visitor.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()));
        main = Robolectric.buildActivity(UserMainActivity.class, visitor).setup().get();
        assertEquals(main.getString(R.string.action_sign_in_register), ((TextView) main.findViewById(R.id.name_textView)).getText().toString());

        // A market manager, from the drawer's Settings row: one more row, before sign out.
        FMUser manager = signUp("manager");
        // Marking the user as a market admin adds a manager row at position 7. This pushes
        // sign-out down to 8, giving nine rows.
        manager.setIsMarketAdmin(true);
        manager.save();
        main = Robolectric.buildActivity(UserMainActivity.class).setup().get();
        // A null footer makes account open the screen through the drawer instead.
        rows = account(main, null);
        assertEquals(9, rows.getAdapter().getCount());
        // When opened from the drawer, the title is the drawer's eighth entry.
        assertEquals(main.getResources().getStringArray(R.array.drawer_action_array)[7], main.getActionBar().getTitle().toString());
        shadowOf(rows).performItemClick(7);
        assertEquals(BFFMarketManagerActivity.class.getName(), nextStartedActivity(main).getComponent().getClassName());
        // Opening the manager screen does not sign the user out.
        assertFalse(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()));
    }

    @Test
    public void contactInfoSavesTheFieldsAfterItsChecks() throws Exception {
        FMUser user = signUp("contact");
        UserContactInfoActivity screen = Robolectric.buildActivity(UserContactInfoActivity.class).setup().get();
        // ids, values and the keys below are parallel: field ids[i] is filled with values[i],
        // which must be stored under keys[i].
        int[] ids = {R.id.first_name_editText, R.id.last_name_editText, R.id.phoneEdit, R.id.emailEdit, R.id.zipEdit,
                R.id.address1Edit, R.id.address2Edit, R.id.cityEdit, R.id.stateEdit};
        String[] values = {"Ann", "Lee", "5125550100", "ann@example.com", "78701", "1 Main St", "Apt 2", "Austin", "TX"};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) screen.findViewById(ids[i])).setText(values[i]);
        }
        ((EditText) screen.findViewById(R.id.emailEdit)).setText("ann@");
        // The malformed email is rejected first, with its own message, before the other fields are
        // checked.
        shadowOf(screen).clickMenuItem(R.id.action_save);
        assertEquals(screen.getString(R.string.error_invalid_email), latestToast());
        ((EditText) screen.findViewById(R.id.emailEdit)).setText(values[3]);
        ((EditText) screen.findViewById(R.id.cityEdit)).setText(" ");
        shadowOf(screen).clickMenuItem(R.id.action_save);
        assertEquals(screen.getString(R.string.info_missing_label), latestToast());
        // The wait lets a wrongly started save finish before the test asserts that the screen
        // stayed open.
        idleFor(300);
        assertFalse(screen.isFinishing());

        ((EditText) screen.findViewById(R.id.cityEdit)).setText(values[7]);
        shadowOf(screen).clickMenuItem(R.id.action_save);
        // A valid save closes the screen only after the server answers.
        idleUntil("saved", screen::isFinishing);
        assertEquals(screen.getString(R.string.user_info_saved_text), latestToast());
        // Reads the user back from the server, so the check does not rely on the local object.
        ParseObject saved = ParseQuery.getQuery("_User").get(user.getObjectId());
        String[] keys = {"firstName", "lastName", "phone1", "contactEmail", "zipcode", "addr1", "addr2", "city", "state"};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], values[i], saved.getString(keys[i]));
        }
    }

    @Test
    public void contactInfoStaysOpenWhenTheSaveFails() throws Exception {
        String taken = signUp("taken").getEmail();
        FMUser user = new FMUser();
        user.setUsername(unique("noemail"));
        user.setPassword("secret");
        user.signUp(); // no account email yet: the contact email becomes it, here one in use
        UserContactInfoActivity screen = Robolectric.buildActivity(UserContactInfoActivity.class).setup().get();
        int[] ids = {R.id.first_name_editText, R.id.last_name_editText, R.id.phoneEdit, R.id.emailEdit, R.id.zipEdit,
                R.id.address1Edit, R.id.cityEdit, R.id.stateEdit};
        String[] values = {"Ann", "Lee", "5125550100", taken, "78701", "1 Main St", "Austin", "TX"};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) screen.findViewById(ids[i])).setText(values[i]);
        }
        // The reset makes the null check below wait for this save's answer, not for a toast left
        // from signing up.
        ShadowToast.reset();
        shadowOf(screen).clickMenuItem(R.id.action_save);
        idleUntil("answer", () -> latestToast() != null);
        // Any message other than the success one passes; the test only requires that the screen
        // stays open.
        assertNotEquals(screen.getString(R.string.user_info_saved_text), latestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void savedCardsAreListedAndASwipeDeletesOne() throws Exception {
        FMUser user = signUp("cards");
        FMCreditCard visa = card(user, "Visa", "4242", 12, 2030);
        FMCreditCard master = card(user, "MasterCard", "4444", 1, 2031);
        UserPaymentMethodsActivity screen = Robolectric.buildActivity(UserPaymentMethodsActivity.class).setup().get();
        final ListView list = screen.getListView();
        // The list shows the card saved later first. Each row reads the card type, a masked number
        // ending in the last four digits, a newline, then month slash year.
        idleUntilRows(list, 2);
        assertEquals("MasterCard ####-####-####-4444\n1/2031", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        assertEquals("Visa ####-####-####-4242\n12/2030", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());

        // A swipe on row 1 deletes that card. The wait needs both the list to shrink and the
        // server to have lost the card.
        swipe(list, 1);
        idleUntil("card deleted", () -> list.getCount() == 1 && gone(visa));
        assertEquals(master.getObjectId(), ((FMCreditCard) list.getItemAtPosition(0)).getObjectId());
        assertFalse(gone(master));
    }

    @Test
    public void favoritesOpenTheirScreenAndASwipeRemovesOne() throws Exception {
        // The vendor is a user with a company name. The fan signs up last, so the fan is the
        // current user when the favorite screens open.
        FMUser vendor = signUp("favvendor");
        vendor.setCompany(unique("Farm "));
        vendor.save();
        FMProduct product = product(vendor);
        FMUser fan = signUp("fan");
        USDAMarket market = new USDAMarket();
        market.setName(unique("Market "));
        market.save();
        FMFavoriteMarket favoriteMarket = new FMFavoriteMarket();
        favoriteMarket.setUser(fan);
        favoriteMarket.setMarket(market);
        favoriteMarket.save();
        FavoriteVendor favoriteVendor = new FavoriteVendor();
        favoriteVendor.setUser(fan);
        favoriteVendor.setVendor(vendor);
        favoriteVendor.save();
        FMFavoriteProduct favoriteProduct = new FMFavoriteProduct();
        favoriteProduct.setUser(fan);
        favoriteProduct.setProduct(product);
        favoriteProduct.save();

        // Each favorite screen must list exactly its one row, open the target's screen when
        // clicked, and drop the row on a swipe. The market screen also passes the market's name.
        Intent opened = favorite(FavoriteMarketListActivity.class, favoriteMarket, UserVendorListActivity.class, market);
        assertEquals(market.getName(), opened.getStringExtra("MARKET_NAME"));
        favorite(FavoriteVendorListActivity.class, favoriteVendor, UserProductListActivity.class, vendor);
        favorite(FavoriteProductListActivity.class, favoriteProduct, UserProductDetailActivity.class, product);
    }

    @Test
    public void reusedFavoriteRowsShowOnlyTheirOwnPhotoOrLetter() throws Exception {
        ParseFile photo = photo();
        FMUser plainVendor = signUp("plainvendor");
        plainVendor.setCompany(unique("Farm "));
        plainVendor.save();
        // Products are plain, with a photo, and with the three-letter title "Fig", in the order
        // assertReusedRow expects. The vendors below follow the same pattern: plain, with a photo,
        // and the three-letter company "Bee".
        FMProduct[] products = {product(plainVendor), product(plainVendor), product(plainVendor)};
        products[1].setPhotoFile(photo);
        products[1].save();
        products[2].setTitle("Fig");
        products[2].save();
        FMUser photoVendor = signUp("photovendor");
        photoVendor.setCompany(unique("Farm "));
        photoVendor.setPhotoFile(photo);
        photoVendor.save();
        FMUser bee = signUp("bee");
        bee.setCompany("Bee");
        bee.save();
        FMUser[] vendors = {plainVendor, photoVendor, bee};
        // The fan signs up last so the favorite screens list the fan's favorites.
        FMUser fan = signUp("fan");
        ParseObject[] favoriteProducts = new ParseObject[3];
        ParseObject[] favoriteVendors = new ParseObject[3];
        for (int i = 0; i < 3; i++) {
            FMFavoriteProduct favoriteProduct = new FMFavoriteProduct();
            favoriteProduct.setUser(fan);
            favoriteProduct.setProduct(products[i]);
            favoriteProduct.save();
            favoriteProducts[i] = favoriteProduct;
            FavoriteVendor favoriteVendor = new FavoriteVendor();
            favoriteVendor.setUser(fan);
            favoriteVendor.setVendor(vendors[i]);
            favoriteVendor.save();
            favoriteVendors[i] = favoriteVendor;
        }

        // The plain product's title starts with "Kale ", so its letter is K. The plain vendor's
        // company starts with "Farm ", so its letter is F.
        assertReusedRow(favoriteList(FavoriteProductListActivity.class), R.id.product_icon, "K", favoriteProducts);
        assertReusedRow(favoriteList(FavoriteVendorListActivity.class), R.id.icon, "F", favoriteVendors);
    }

    @Test
    public void myOrdersAndReservationsOpenAsTheCustomer() throws Exception {
        FMUser vendor = signUp("ordervendor");
        vendor.setCompany(unique("Farm "));
        vendor.save();
        FMProduct product = product(vendor);
        FMUser customer = signUp("customer");
        FMOrder order = new FMOrder();
        order.setCustomer(customer);
        order.setVendor(vendor);
        // Order number 4242 appears in the row's name column, and the row's type label shows the
        // purchase text.
        order.setOrderNo(4242L);
        order.setOrderType(FMOrder.ORDER_PURCHASE);
        order.setOrderStatus(FMOrder.ORDER_RECEIVED);
        order.setNote("");
        order.save();
        FMReservation reservation = new FMReservation();
        reservation.setCustomer(customer);
        reservation.setVendor(vendor);
        reservation.setProduct(product);
        // A quantity of 3 with the product's "lb" unit is shown as "3.0 lb".
        reservation.setQuantity(3);
        reservation.setStatus(1);
        reservation.setNote("");
        reservation.save();

        UserMainActivity main = Robolectric.buildActivity(UserMainActivity.class).setup().get();
        ListView account = account(main, main.findViewById(R.id.user_footer_view));
        String[] status = main.getResources().getStringArray(R.array.reservation_status_array);
        // Row 2 opens the orders dialog and row 3 opens the reservations dialog. Both rows are
        // expected to show the third status entry.
        Intent opened = openFromList(main, account, 2, order, "4242", vendor.getCompany(), main.getString(R.string.purchase_text), status[2]);
        assertEquals(FMOrderDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(order.getObjectId(), opened.getStringExtra(UserProductListActivity.ORDER_ID_IDENTIFIER));
        // The default is true, so a missing extra fails the check. The customer's view must pass
        // false.
        assertFalse(opened.getBooleanExtra(VendorMainMenuFragment.VENDOR_IDENTIFIER, true));

        opened = openFromList(main, account, 3, reservation, product.getTitle(), vendor.getCompany(), "3.0 lb", status[2]);
        assertEquals(FMReservationDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(reservation.getObjectId(), opened.getStringExtra(FMReservationDetailActivity.RESERVATION_OBJECT_ID));
        assertFalse(opened.getBooleanExtra(VendorMainMenuFragment.VENDOR_IDENTIFIER, true));
    }

    /**
     * Builds a fresh sign-in screen on every call and returns right after the click, without
     * idling, so the caller does the waiting.
     */
    private static SignUpOrLogInActivity submit(Intent intent, String email, String password, String again, int button) {
        SignUpOrLogInActivity screen = Robolectric.buildActivity(SignUpOrLogInActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.username)).setText(email);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        ((EditText) screen.findViewById(R.id.passwordAgain)).setText(again);
        screen.findViewById(button).performClick();
        return screen;
    }

    /** Waits for the sign-in screen to go back to a new main screen, and returns its intent. */
    private static Intent returned(SignUpOrLogInActivity screen) {
        // peek leaves the intent in place, so nextStartedActivity can still consume it below.
        idleUntil("back to the main screen", () -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent back = nextStartedActivity(screen);
        assertEquals(UserMainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
        return back;
    }

    /** Opens the account screen with the footer, or with the drawer's Settings row. */
    private static ListView account(UserMainActivity main, View footer) {
        if (footer != null) {
            footer.performClick();
        } else {
            // Drawer row 10 is the Settings row.
            shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(10);
        }
        // The fragment swap is not in place right after the click, so the helper waits for the
        // account fragment to appear.
        idleUntil("account screen", () -> main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof UserAccountFragment);
        return ((UserAccountFragment) main.getFragmentManager().findFragmentById(R.id.content_frame)).getListView();
    }

    private static Intent openFromList(Activity main, ListView account, int row, ParseObject item, String... texts) {
        shadowOf(account).performItemClick(row);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's title is the account row's own label, at the same index.
        assertEquals(main.getResources().getStringArray(R.array.user_account_array)[row], shadowOf(dialog).getTitle().toString());
        ListView list = dialog.getListView();
        // The dialog's rows load from Parse asynchronously.
        idleUntilRows(list, 1);
        assertEquals(item.getObjectId(), ((ParseObject) list.getItemAtPosition(0)).getObjectId());
        View view = list.getAdapter().getView(0, null, list);
        // The texts are checked in order: name, vendor, then type for orders (row 2) or quantity
        // for reservations, then status.
        int[] ids = {R.id.productName, R.id.vendorName, row == 2 ? R.id.typeLabel : R.id.quantityLabel, R.id.statusLabel};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(texts[i], ((TextView) view.findViewById(ids[i])).getText().toString());
        }
        shadowOf(list).performItemClick(0);
        return nextStartedActivity(main);
    }

    private static Intent favorite(Class<? extends Activity> screen, ParseObject favorite, Class<?> opens, ParseObject target) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        // All three favorite screens host a ListFragment in businessFragmentContainer.
        final ListView list = ((ListFragment) activity.getFragmentManager().findFragmentById(R.id.businessFragmentContainer)).getListView();
        idleUntilRows(list, 1);
        assertEquals(1, list.getCount());
        assertEquals(favorite.getObjectId(), ((ParseObject) list.getItemAtPosition(0)).getObjectId());
        shadowOf(list).performItemClick(0);
        Intent opened = nextStartedActivity(activity);
        assertEquals(opens.getName(), opened.getComponent().getClassName());
        // Each favorite screen passes the target's objectId under the same "ID_IDENTIFIER" key.
        assertEquals(target.getObjectId(), opened.getStringExtra("ID_IDENTIFIER"));

        swipe(list, 0);
        // Waits for both the list to empty and the server to have deleted the favorite.
        idleUntil("favorite removed", () -> list.getCount() == 0 && gone(favorite));
        return opened;
    }

    private static ListView favoriteList(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        return ((ListFragment) activity.getFragmentManager().findFragmentById(R.id.businessFragmentContainer)).getListView();
    }

    /** A saved one-pixel PNG. */
    static ParseFile photo() throws Exception {
        ParseFile photo = new ParseFile("row.png", Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0));
        // The file is saved once, before any product or vendor refers to it, and is then shared by
        // all of them.
        photo.save();
        return photo;
    }

    /**
     * Binds one row view in turn to a plain item (whose letter is given), one with a photo, the
     * plain one again and one with a name of three letters, as a scrolled list reuses its rows.
     */
    static void assertReusedRow(ListView list, int iconId, String letter, ParseObject... items) {
        // Rows arrive asynchronously and in an order the test does not fix, so it waits for all
        // three ids and then looks up each row's position by id.
        idleUntil("rows", () -> ids(list).contains(items[0].getObjectId()) && ids(list).contains(items[1].getObjectId())
                && ids(list).contains(items[2].getObjectId()));
        List<String> ids = ids(list);
        // A null convertView creates a fresh row. Each later call passes that same row back in, as
        // a scrolled list recycles it.
        View row = list.getAdapter().getView(ids.indexOf(items[0].getObjectId()), null, list);
        TextView shown = row.findViewById(R.id.textView5);
        ImageView icon = row.findViewById(iconId);
        assertEquals(letter, shown.getText().toString());
        list.getAdapter().getView(ids.indexOf(items[1].getObjectId()), row, list);
        assertEquals("", shown.getText().toString());
        // The photo arrives asynchronously, after the row has already been bound.
        idleUntil("photo", () -> icon.getDrawable() != null);
        list.getAdapter().getView(ids.indexOf(items[0].getObjectId()), row, list);
        // Rebinding the plain item must clear the photo left by the previous binding and bring its
        // letter back.
        assertNull(icon.getDrawable());
        assertEquals(letter, shown.getText().toString());
        list.getAdapter().getView(ids.indexOf(items[2].getObjectId()), row, list);
        assertEquals("", shown.getText().toString());
    }

    /** Drags a row with the finger from the left edge to the right. */
    private static void swipe(ListView list, int position) {
        // A ListView only has child views for visible rows, so the child index is the position
        // minus the first visible position. This needs the layout done by idleUntilRows.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The touch goes down at x 10, moves in nine steps of 50 up to x 450 over 450 ms, and
        // lifts at 500 ms. This crosses most of the 480-wide layout.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int x = 50; x <= 450; x += 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 450, y, 0));
        // Advances the looper's clock by one second, so tasks the swipe posted with a delay of up
        // to that long get to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static boolean gone(ParseObject object) throws Exception {
        // Counts the matching objects on the server; a count of zero means the object was deleted.
        return ParseQuery.getQuery(object.getClassName()).whereEqualTo("objectId", object.getObjectId()).count() == 0;
    }

    private static FMCreditCard card(FMUser owner, String type, String lastFour, int month, int year) throws Exception {
        FMCreditCard card = new FMCreditCard();
        card.setOwner(owner);
        card.setCreditCardType(type);
        card.setLastFourDigit(lastFour);
        card.setExpirationMonth(month);
        card.setExpirationYear(year);
        card.setDefaultACL();
        card.save();
        return card;
    }

    private static FMProduct product(FMUser vendor) throws Exception {
        FMProduct product = new FMProduct();
        // The title starts with "Kale ", which is the source of the favorite rows' letter K.
        product.setTitle(unique("Kale "));
        // The "lb" unit is what the reservation row shows after its quantity.
        product.setPriceUnit("lb");
        product.setUnitPrice(2.5);
        product.setAuthor(vendor);
        product.save();
        return product;
    }
}
