/*
 * Drives vendor onboarding and management under Robolectric against the local Parse server.
 * Covered are the sign-up wizard from the drawer to the final step, the dashboard rows, the
 * business profile editor, the market list, and the product list and form, including the free-plan
 * cap. Tests move between screens by taking the intent an activity started and building the target
 * activity with it through start. Screen results travel back through receiveResult with the
 * child's result code and intent. Photo picking and cropping are simulated by answering the
 * gallery and crop intents with a PNG written to the crop's output Uri. Fixture helpers are local,
 * and menu checks borrow VendorMarketingTest.optionsMenu.
 */
package com.sydelia.farmersmarket.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.soundcloud.android.crop.CropImageActivity;
import com.sydelia.farmersmarket.AppTestCase;
import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMAccess;
import com.sydelia.farmersmarket.model.FMOrder;
import com.sydelia.farmersmarket.model.FMProduct;
import com.sydelia.farmersmarket.model.FMReservation;
import com.sydelia.farmersmarket.model.FMUser;
import com.sydelia.farmersmarket.model.USDAMarket;
import com.sydelia.farmersmarket.ui.user.FMOrderDetailActivity;
import com.sydelia.farmersmarket.ui.user.UserMainActivity;
import com.sydelia.farmersmarket.ui.user.UserProductListActivity;
import com.sydelia.farmersmarket.ui.user.UserVendorListActivity;
import com.sydelia.farmersmarket.ui.vendor.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The photo steps decode the cropped image into an ImageView, which needs Robolectric's native graphics. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VendorTest extends AppTestCase {

    /**
     * Walks the whole wizard: market question, market choice, types, description, photo, contact
     * and final step. Every empty step is refused first. It then checks the saved vendor and its
     * FMAccess record, the listing under the market, and the drawer label that changes once the
     * user is a vendor.
     */
    @Test
    public void aSignedInUserBecomesAPublishedVendorListedAtHisMarket() throws Exception {
        USDAMarket market = market();
        FMUser user = signUp("seller");
        UserMainActivity main = Robolectric.buildActivity(UserMainActivity.class).setup().get();
        // The drawer row at adapter position 6 shows the vendor question to a user who is not a
        // vendor yet.
        Fragment ask = drawerRow4(main);
        assertTrue(ask instanceof VendorIsMarketVendorFragment);
        // No leads to type selection and leaves the flag unset. Yes sets the flag on the same
        // in-memory user, so the change shows up without a fetch.
        ask.getView().findViewById(R.id.noButton).performClick();
        assertEquals(VendorTypeSelectionListActivity.class.getName(), nextStartedActivity(main).getComponent().getClassName());
        assertFalse(user.getIsMarketVendor());
        ask.getView().findViewById(R.id.yesButton).performClick();
        assertTrue(user.getIsMarketVendor());

        VendorMarketListActivity markets = start(nextStartedActivity(main), VendorMarketListActivity.class);
        pickMarket(markets, market);
        shadowOf(markets).clickMenuItem(R.id.action_next);
        VendorTypeSelectionListActivity types = start(nextStartedActivity(markets), VendorTypeSelectionListActivity.class);
        shadowOf(types).clickMenuItem(R.id.action_next);
        // Next with no type ticked shows select_one_text and starts nothing.
        assertRefused(types, R.string.select_one_text);
        // Row 6 is the type that is saved as "Eggs", as checked below.
        shadowOf(types.getListView()).performItemClick(6);
        shadowOf(types).clickMenuItem(R.id.action_next);

        VendorBusinessDescriptionActivity describe = start(nextStartedActivity(types), VendorBusinessDescriptionActivity.class);
        shadowOf(describe).clickMenuItem(R.id.action_next);
        assertRefused(describe, R.string.empty_description_text);
        type(describe, R.id.descEdit, "Free-range eggs");
        shadowOf(describe).clickMenuItem(R.id.action_next);

        final VendorPhotoSettingActivity photo = start(nextStartedActivity(describe), VendorPhotoSettingActivity.class);
        shadowOf(photo).clickMenuItem(R.id.action_next);
        assertRefused(photo, R.string.info_missing_label);
        cropPhoto(photo, R.id.iconImageView);
        // The photo step enables its Next button only after the cropped photo has uploaded.
        idleUntil("photo uploaded", () -> photo.findViewById(R.id.nextButton).isEnabled());
        photo.findViewById(R.id.nextButton).performClick();

        VendorContactActivity contact = start(nextStartedActivity(photo), VendorContactActivity.class);
        type(contact, R.id.ownerEdit, "Ann Farmer");
        type(contact, R.id.businessEdit, "Ann's Eggs");
        type(contact, R.id.phoneEdit, "5125550100");
        shadowOf(contact).clickMenuItem(R.id.action_next);
        // Name, business and phone alone are not enough; the missing email keeps the step refused.
        assertRefused(contact, R.string.info_missing_label);
        type(contact, R.id.emailEdit, "ann@example.com");
        shadowOf(contact).clickMenuItem(R.id.action_next);

        final VendorFinalStepActivity last = start(nextStartedActivity(contact), VendorFinalStepActivity.class);
        last.findViewById(R.id.doneButton).performClick();
        // Done saves in the background, so the test waits for the next activity to be started
        // before reading it.
        idleUntil("back to the main screen", () -> shadowOf(last).peekNextStartedActivity() != null);
        Intent back = nextStartedActivity(last);

        FMUser saved = (FMUser) ParseUser.getQuery().get(user.getObjectId());
        assertTrue(saved.getIsVendor() && saved.getIsPublished() && saved.getIsMarketVendor());
        assertEquals("Ann's Eggs", saved.getCompany());
        assertEquals("Free-range eggs", saved.getDescription());
        assertEquals(Arrays.asList("Eggs"), saved.getTypes());
        assertNotNull(saved.getPhotoFile());
        final FMAccess access = ParseQuery.getQuery(FMAccess.class).whereEqualTo("seller", saved).getFirst();
        // The access record is approved and publicly readable, which is what lets shoppers see the
        // vendor.
        assertTrue(access.getIsApproved() && access.getACL().getPublicReadAccess());
        assertEquals(FMAccess.PAYMENT_FREE, access.getPlan());
        // 89 days is 89 × 24 × 3600 × 1000 = 7,689,600,000 ms, which is past the int range, so the
        // L makes the arithmetic long.
        assertTrue(access.getPlanEndDate().getTime() - access.getPlanStartDate().getTime() > 89L * 24 * 3600 * 1000);

        Intent listing = new Intent().putExtra("ID_IDENTIFIER", market.getObjectId()).putExtra("MARKET_NAME", market.getName());
        final UserVendorListActivity vendors = Robolectric.buildActivity(UserVendorListActivity.class, listing).setup().get();
        // The market's vendor list is checked by the FMAccess objectId, so its rows are access
        // records, not users.
        idleUntil("vendor listed at the market", () -> ids(vendors.getListView()).contains(access.getObjectId()));

        UserMainActivity again = start(back, UserMainActivity.class);
        ListView drawer = again.findViewById(R.id.left_drawer);
        // Drawer position 6 matches index 4 of the signed-in drawer labels once the user is a
        // vendor.
        assertEquals(again.getResources().getStringArray(R.array.signed_drawer_action_array)[4], drawer.getAdapter().getItem(6));
    }

    /**
     * The user already has a picture URL, so the photo step loads that picture and uploads it as
     * the vendor photo. The stored file must decode to 160 pixels wide, the size of the loaded
     * picture as processed, not of the placeholder shown before loading.
     */
    @Test
    public void photoStepKeepsTheLoadedPictureNotItsPlaceholder() throws Exception {
        FMUser user = signUp("picture");
        com.parse.ParseFile picture = new com.parse.ParseFile("picture.png", android.util.Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0));
        picture.save();
        user.setPictureUrl(picture.getUrl());
        final VendorPhotoSettingActivity photo = Robolectric.buildActivity(VendorPhotoSettingActivity.class).setup().get();
        idleUntil("picture uploaded", () -> {
            // Picasso hands its images over in batches, 200 ms apart on the looper clock: advance it
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            return photo.findViewById(R.id.nextButton).isEnabled();
        });
        // getData downloads the stored file's bytes from the server.
        byte[] stored = user.getPhotoFile().getData();
        assertEquals(160, android.graphics.BitmapFactory.decodeByteArray(stored, 0, stored.length).getWidth());
    }

    /**
     * For both photo screens, the camera result is delivered to a recreated activity. The crop
     * intent that follows must still target the capture's EXTRA_OUTPUT Uri, so that Uri has to
     * survive recreation.
     */
    @Test
    public void cameraPhotoIsCroppedAfterTheScreenIsRecreated() throws Exception {
        signUp("camera");
        for (Class<? extends Activity> screen : Arrays.asList(VendorPhotoSettingActivity.class, VendorInfoActivity.class)) {
            org.robolectric.android.controller.ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            Intent capture = takePhoto(controller.get());
            // Recreation replaces the activity instance, so anything held only in fields is lost
            // before the result arrives.
            controller.recreate();
            shadowOf(controller.get()).receiveResult(capture, Activity.RESULT_OK, new Intent());
            assertEquals(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), nextStartedActivity(controller.get()).getData());
        }
    }

    @Test
    public void cameraWithoutAStorageFolderShowsAMessage() throws Exception {
        signUp("storage");
        // A path inside a plain file can never become a directory, so the camera's output file
        // cannot be created.
        File notAFolder = File.createTempFile("storage", "");
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(new File(notAFolder, "sdcard").toPath());
        for (Class<? extends Activity> screen : Arrays.asList(VendorPhotoSettingActivity.class, VendorInfoActivity.class)) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            // No capture intent is started; a toast reports the failure instead.
            assertNull(takePhoto(activity));
            assertEquals(activity.getString(R.string.something_wrong_label), latestToast());
        }
    }

    /**
     * Each dashboard row opens its screen. Products passes a plan flag that is true only on the
     * free plan. Orders and reservations open a dialog listing records whose rows open detail
     * screens. The access record supplies the plan, and the vendor is its own customer so the
     * order and reservation appear for it.
     */
    @Test
    public void dashboardRowsOpenTheirScreens() throws Exception {
        FMUser vendor = vendor("dashboard");
        FMAccess access = new FMAccess();
        access.setSeller(vendor);
        access.setPlan(FMAccess.PAYMENT_FREE);
        access.setIsApproved(true);
        access.save();
        FMOrder order = new FMOrder();
        order.setVendor(vendor);
        order.setCustomer(vendor);
        order.setNote("");
        order.setOrderStatus(1);
        order.save();
        FMReservation reservation = new FMReservation();
        reservation.setVendor(vendor);
        reservation.setCustomer(vendor);
        reservation.setProduct(product(vendor, "Honey", true));
        reservation.setNote("");
        reservation.save();

        final UserMainActivity main = Robolectric.buildActivity(UserMainActivity.class).setup().get();
        ListView rows = ((VendorMainMenuFragment) drawerRow4(main)).getListView();
        // Nine dashboard rows, one per entry in screens below.
        idleUntilRows(rows, 9);
        Class<?>[] screens = {VendorInfoActivity.class, null, null, null, VendorPickupNoteActivity.class,
                VendorPresenceConfigurationActivity.class, VendorPromoteConfigurationActivity.class,
                VendorNotificationListActivity.class, VendorReviewsActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // Null marks rows 1 to 3, which open their screens in other ways, tested after the
            // loop.
            if (screens[i] == null) continue;
            shadowOf(rows).performItemClick(i);
            assertEquals(screens[i].getName(), nextStartedActivity(main).getComponent().getClassName());
        }

        assertTrue(openProducts(main, rows).getBooleanExtra(VendorMainMenuFragment.PLAN_IDENTIFIER, false));
        access.setPlan(FMAccess.PAYMENT_GOLD);
        access.save();
        // After switching to the gold plan the flag is false; the default of true makes a missing
        // extra fail.
        assertFalse(openProducts(main, rows).getBooleanExtra(VendorMainMenuFragment.PLAN_IDENTIFIER, true));

        // Row 2 lists orders and row 3 reservations; both detail screens are told they were opened
        // by the vendor.
        Intent opened = openFromDialog(main, rows, 2, order);
        assertEquals(FMOrderDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(order.getObjectId(), opened.getStringExtra(UserProductListActivity.ORDER_ID_IDENTIFIER));
        assertTrue(opened.getBooleanExtra(VendorMainMenuFragment.VENDOR_IDENTIFIER, false));
        opened = openFromDialog(main, rows, 3, reservation);
        assertEquals(FMReservationDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(reservation.getObjectId(), opened.getStringExtra(FMReservationDetailActivity.RESERVATION_OBJECT_ID));
        assertTrue(opened.getBooleanExtra(VendorMainMenuFragment.VENDOR_IDENTIFIER, false));
    }

    /**
     * The profile opens read-only with the stored values. In edit mode, adding row 6 in type
     * selection turns "Honey" into "Honey Eggs", and picking a second market changes the market
     * label to "2". An empty city is refused with no confirmation dialog. After the fix, the
     * confirmation saves the city, both types, both markets, the photo and the published flag.
     */
    @Test
    public void businessProfileShowsEditsAndSavesTheVendor() throws Exception {
        USDAMarket first = market(), second = market();
        final FMUser vendor = vendor("profile");
        vendor.setIsMarketVendor(true);
        vendor.setMarkets(new ArrayList<>(Arrays.asList(first)));
        vendor.setTypes(new ArrayList<>(Arrays.asList("Honey")));
        vendor.setCompany(unique("Bee Farm "));
        vendor.setContactName("Bea Keeper");
        vendor.setPhone("5125550101");
        vendor.setContactEmail("bea@example.com");
        vendor.setAddress1("1 Hive Road");
        vendor.setCity("Austin");
        vendor.setState("TX");
        vendor.setZipcode("78701");
        vendor.setDescription("Raw honey");
        vendor.save();

        VendorInfoActivity info = Robolectric.buildActivity(VendorInfoActivity.class, new Intent()).setup().get();
        assertEquals(vendor.getCompany(), text(info, R.id.businessEdit));
        assertEquals("Raw honey", text(info, R.id.descEdit));
        assertEquals("Honey", text(info, R.id.market_type));
        // At first the market label is belong_to_text followed by the count; after the market list
        // returns, the label is only the count.
        assertEquals(info.getString(R.string.belong_to_text) + " 1", text(info, R.id.market_name));
        assertFalse(info.findViewById(R.id.cityEdit).isEnabled());
        shadowOf(info).clickMenuItem(R.id.action_edit);

        info.findViewById(R.id.type_button).performClick();
        Intent typesIntent = nextStartedActivity(info);
        VendorTypeSelectionListActivity types = start(typesIntent, VendorTypeSelectionListActivity.class);
        shadowOf(types.getListView()).performItemClick(6);
        shadowOf(types).clickMenuItem(R.id.action_save);
        // Hands the type list's result code and intent to the profile, as the framework would on
        // return.
        shadowOf(info).receiveResult(typesIntent, shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());
        assertEquals("Honey Eggs", text(info, R.id.market_type));

        info.findViewById(R.id.market_button).performClick();
        Intent marketsIntent = nextStartedActivity(info);
        final VendorMarketListActivity markets = start(marketsIntent, VendorMarketListActivity.class);
        pickMarket(markets, second);
        shadowOf(markets).clickMenuItem(R.id.action_save);
        // The market list saves on the server before finishing, so its result exists only after
        // finishing.
        idleUntil("markets saved", markets::isFinishing);
        shadowOf(info).receiveResult(marketsIntent, shadowOf(markets).getResultCode(), shadowOf(markets).getResultIntent());
        assertEquals("2", text(info, R.id.market_name));

        cropPhoto(info, R.id.vendor_icon);
        // The cropped icon is uploaded and set on the in-memory vendor, so the test waits for the
        // photo file to appear.
        idleUntil("icon uploaded", () -> vendor.getPhotoFile() != null);
        type(info, R.id.cityEdit, "");
        // Keeps the current dialog so the refused save below can be shown to open no new
        // confirmation.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(info).clickMenuItem(R.id.action_save);
        assertEquals(info.getString(R.string.info_missing_label), latestToast());
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
        type(info, R.id.cityEdit, "Round Rock");
        shadowOf(info).clickMenuItem(R.id.action_save);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final String done = info.getString(R.string.contact_info_label);
        idleUntil("profile saved", () -> done.equals(latestToast()));

        // include("markets") fetches the market objects along with the user.
        FMUser saved = (FMUser) ParseUser.getQuery().include("markets").get(vendor.getObjectId());
        assertEquals("Round Rock", saved.getCity());
        assertEquals(Arrays.asList("Honey", "Eggs"), saved.getTypes());
        assertEquals(2, saved.getMarkets().size());
        assertTrue(saved.getIsPublished());
        // The uploaded icon keeps the file name product_photo.png, which Parse prefixes, so only
        // the suffix is checked.
        assertTrue(saved.getPhotoFile().getName().endsWith("product_photo.png"));
    }

    /**
     * Edit reveals save; cancel returns to read-only, where edit is visible again.
     */
    @Test
    public void businessProfileMenuFollowsEditAndCancel() throws Exception {
        FMUser vendor = vendor("menu");
        vendor.setCompany(unique("Menu Farm "));
        vendor.save();
        final VendorInfoActivity info = Robolectric.buildActivity(VendorInfoActivity.class, new Intent()).setup().get();
        assertFalse(VendorMarketingTest.optionsMenu(info).findItem(R.id.action_save).isVisible());
        shadowOf(info).clickMenuItem(R.id.action_edit);
        idleUntil("editing", () -> VendorMarketingTest.optionsMenu(info).findItem(R.id.action_save).isVisible());
        shadowOf(info).clickMenuItem(R.id.action_cancel);
        idleUntil("read-only", () -> VendorMarketingTest.optionsMenu(info).findItem(R.id.action_edit).isVisible());
    }

    /**
     * The types are set on the in-memory user and never saved. Saving the profile must keep them
     * rather than replace them with empty types, because a vendor outside markets picks no market
     * types here.
     */
    @Test
    public void newVendorOutsideMarketsKeepsTheChosenTypes() throws Exception {
        FMUser user = signUp("outside");
        user.setTypes(new ArrayList<>(Arrays.asList("Eggs")));
        VendorInfoActivity info = Robolectric.buildActivity(VendorInfoActivity.class, new Intent()).setup().get();
        type(info, R.id.ownerEdit, "Olive Grower");
        type(info, R.id.phoneEdit, "5125550102");
        type(info, R.id.emailEdit, "olive@example.com");
        type(info, R.id.address1Edit, "2 Grove Lane");
        type(info, R.id.cityEdit, "Austin");
        type(info, R.id.stateEdit, "TX");
        type(info, R.id.zipEdit, "78702");
        shadowOf(info).clickMenuItem(R.id.action_save);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final String done = info.getString(R.string.contact_info_label);
        idleUntil("profile saved", () -> done.equals(latestToast()));
        assertEquals(Arrays.asList("Eggs"), ((FMUser) ParseUser.getQuery().get(user.getObjectId())).getTypes());
    }

    /**
     * The session is ended on the server after a market is ticked, so the save fails. The list
     * stays open and shows the server's error text.
     */
    @Test
    public void marketsThatFailToSaveKeepTheListOpen() throws Exception {
        USDAMarket market = market();
        vendor("unsaved");
        final VendorMarketListActivity markets = Robolectric.buildActivity(VendorMarketListActivity.class, new Intent()).setup().get();
        pickMarket(markets, market);
        endSession();
        shadowOf(markets).clickMenuItem(R.id.action_save);
        // Waits for either outcome, so a wrong finish fails the assertion below instead of running
        // into a timeout.
        idleUntil("save answered", () -> markets.isFinishing() || latestToast() != null);
        assertFalse(markets.isFinishing());
        assertEquals("Invalid session token", latestToast());
    }

    /**
     * Creates a published product and a draft through the form and checks their stored fields and
     * list order. It checks that the shop shows only published products, edits a price, and
     * toggles new-arrival. It then checks the free plan stops a new product once six are listed,
     * while the paid flag does not.
     */
    @Test
    public void productsAreListedSavedEditedAndCappedOnTheFreePlan() throws Exception {
        final FMUser vendor = vendor("products");
        Intent free = new Intent().putExtra(VendorMainMenuFragment.PLAN_IDENTIFIER, true);
        VendorProductListActivity list = Robolectric.buildActivity(VendorProductListActivity.class, free).setup().get();

        FMProduct eggs = newProduct(list, "Eggs", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Eggs", eggs.getTitle());
        // Values come from newProduct: price 2.5, quantity 12, spinner position 4 stored as
        // "dozen", and description "Fresh " plus the name.
        assertEquals(2.5, eggs.getUnitPrice(), 0);
        assertEquals(12, eggs.getQuantity(), 0);
        // A new product starts with the amount left equal to its quantity.
        assertEquals(12, eggs.getLeft(), 0);
        assertEquals("dozen", eggs.getPriceUnit());
        assertEquals("Fresh Eggs", eggs.getDescription());
        assertTrue(eggs.getIsPublished());
        assertEquals(vendor.getObjectId(), eggs.getAuthor().getObjectId());
        // The negative button of the save dialog stores a draft rather than publishing.
        FMProduct jam = newProduct(list, "Jam", AlertDialog.BUTTON_NEGATIVE);
        assertFalse(jam.getIsPublished());

        shadowOf(list).clickMenuItem(R.id.action_refresh);
        idleUntilRows(list.getListView(), 2);
        // The later product, the draft, comes first, so the list is newest first; row 0 carries
        // the draft label.
        assertEquals(Arrays.asList(jam.getObjectId(), eggs.getObjectId()), ids(list.getListView()));
        assertEquals(list.getString(R.string.title_draft), ((TextView) list.getListView().getChildAt(0).findViewById(R.id.textView5)).getText().toString());
        final UserProductListActivity shop = Robolectric.buildActivity(UserProductListActivity.class,
                new Intent().putExtra("ID_IDENTIFIER", vendor.getObjectId())).setup().get();
        idleUntil("shop lists the published product", () -> ids(shop.getListView()).contains(eggs.getObjectId()));
        assertFalse(ids(shop.getListView()).contains(jam.getObjectId()));

        shadowOf(list.getListView()).performItemClick(1);
        final VendorProductActivity edit = start(nextStartedActivity(list), VendorProductActivity.class);
        idleUntil("product loaded", () -> text(edit, R.id.product_name).equals("Eggs"));
        // The form opens read-only; the price can only be typed after edit.
        assertFalse(edit.findViewById(R.id.product_price).isEnabled());
        shadowOf(edit).clickMenuItem(R.id.action_edit);
        type(edit, R.id.product_price, "3");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        // Positive publishes on save, as in newProduct.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil("product saved", edit::isFinishing);
        final FMProduct stored = ParseQuery.getQuery(FMProduct.class).get(eggs.getObjectId());
        assertEquals(3, stored.getUnitPrice(), 0);

        final VendorProductActivity mark = Robolectric.buildActivity(VendorProductActivity.class,
                new Intent().putExtra(VendorProductListActivity.PRODUCT_IDENTIFIER, eggs.getObjectId())).setup().get();
        idleUntil("product loaded", () -> text(mark, R.id.product_name).equals("Eggs"));
        shadowOf(mark).clickMenuItem(R.id.action_markt_as_new);
        idleUntil("marked as new", () -> ((FMProduct) stored.fetch()).getIsNewArrival());
        shadowOf(mark).clickMenuItem(R.id.action_unmarkt_as_new);
        idleUntil("unmarked", () -> !((FMProduct) stored.fetch()).getIsNewArrival());

        // Three more make five listed; the form still opens at five.
        for (int i = 0; i < 3; i++) product(vendor, unique("Extra "), true);
        shadowOf(list).clickMenuItem(R.id.action_refresh);
        idleUntilRows(list.getListView(), 5);
        shadowOf(list).clickMenuItem(R.id.action_new);
        assertEquals(VendorProductActivity.class.getName(), nextStartedActivity(list).getComponent().getClassName());
        // An unpublished sixth still counts, so the cap applies to drafts too; with six listed,
        // new is refused with the limit toast.
        product(vendor, unique("Sixth "), false);
        shadowOf(list).clickMenuItem(R.id.action_refresh);
        idleUntilRows(list.getListView(), 6);
        shadowOf(list).clickMenuItem(R.id.action_new);
        assertTrue(latestToast().contains("We limit 5 products for freemium user"));
        assertNull(nextStartedActivity(list));

        Intent paid = new Intent().putExtra(VendorMainMenuFragment.PLAN_IDENTIFIER, false);
        // The plan flag is false here, so no cap applies even with six products.
        VendorProductListActivity unlimited = Robolectric.buildActivity(VendorProductListActivity.class, paid).setup().get();
        idleUntilRows(unlimited.getListView(), 6);
        shadowOf(unlimited).clickMenuItem(R.id.action_new);
        assertEquals(VendorProductActivity.class.getName(), nextStartedActivity(unlimited).getComponent().getClassName());
    }

    @Test
    public void aProductThatFailsToLoadClosesWithTheError() throws Exception {
        // The product is deleted before the form loads it, so loading fails; the form closes and
        // shows the error.
        FMProduct gone = product(vendor("gone"), "Gone", true);
        gone.delete();
        VendorProductActivity form = Robolectric.buildActivity(VendorProductActivity.class,
                new Intent().putExtra(VendorProductListActivity.PRODUCT_IDENTIFIER, gone.getObjectId())).setup().get();
        idleUntil("closed", form::isFinishing);
        assertNotNull(latestToast());
    }

    @Test
    public void aFailedProductSaveKeepsTheFormOpen() throws Exception {
        // Deleted after the form loaded it, so the save that follows fails on the server.
        FMProduct jam = product(vendor("unsaved"), "Jam", true);
        VendorProductActivity form = open(jam);
        jam.delete();
        save(form, "3");
        idleUntil("save failed", () -> latestToast() != null);
        // Gives the form time to close if it were going to, so the check that it stayed open means
        // something.
        idleFor(300);
        assertFalse(form.isFinishing());
        // The typed price is still in the field, so nothing was reloaded or cleared after the
        // failure.
        assertEquals("3", text(form, R.id.product_price));
    }

    @Test
    public void aPriceThatIsNoNumberIsRefused() throws Exception {
        VendorProductActivity form = open(product(vendor("dot"), "Figs", true));
        // A lone dot is not a number, so the price counts as missing.
        save(form, ".");
        assertRefused(form, R.string.info_missing_label);
        assertFalse(form.isFinishing());
    }

    /**
     * A stored unit that the spinner lacks, such as "crate", survives an edit and save instead of
     * being replaced by a spinner entry.
     */
    @Test
    public void aStoredUnitOutsideTheListIsKept() throws Exception {
        FMProduct apples = product(vendor("crate"), "Apples", true);
        apples.setPriceUnit("crate");
        apples.save();
        VendorProductActivity form = open(apples);
        save(form, "3");
        idleUntil("saved", form::isFinishing);
        FMProduct stored = ParseQuery.getQuery(FMProduct.class).get(apples.getObjectId());
        assertEquals("crate", stored.getPriceUnit());
        assertEquals(3, stored.getUnitPrice(), 0);
    }

    @Test
    public void takingAPhotoWithoutStorageSaysSo() throws Exception {
        vendor("camera");
        VendorProductActivity form = Robolectric.buildActivity(VendorProductActivity.class).setup().get();
        // The storage path is set after setup, so only the camera action sees a location that
        // cannot be a folder.
        ShadowEnvironment.setExternalStorageDirectory(new File(File.createTempFile("storage", ""), "sd").toPath());
        form.findViewById(R.id.product_preview_image).performClick();
        // The negative dialog button chooses the camera; idling runs the work it posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertRefused(form, R.string.something_wrong_label);
    }

    /** Opens a saved product in the form and unlocks it for editing. */
    private static VendorProductActivity open(FMProduct product) {
        // Waits for the stored title to appear before tapping edit, so the edit applies to loaded
        // data.
        VendorProductActivity form = Robolectric.buildActivity(VendorProductActivity.class,
                new Intent().putExtra(VendorProductListActivity.PRODUCT_IDENTIFIER, product.getObjectId())).setup().get();
        idleUntil("product loaded", () -> text(form, R.id.product_name).equals(product.getTitle()));
        shadowOf(form).clickMenuItem(R.id.action_edit);
        return form;
    }

    /** Fills the rest of the form and saves it as a draft. */
    private static void save(VendorProductActivity form, String price) {
        // The quantity and description are filled so only the given price decides whether the save
        // is refused. The negative button stores a draft.
        type(form, R.id.product_price, price);
        type(form, R.id.product_total_quantity, "5");
        type(form, R.id.product_description, "Sweet");
        shadowOf(form).clickMenuItem(R.id.action_save);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private FMProduct newProduct(VendorProductListActivity list, String name, int button) throws Exception {
        // The first save has every field but the name and must be refused. The given dialog button
        // then decides whether the product is published or stored as a draft.
        shadowOf(list).clickMenuItem(R.id.action_new);
        final VendorProductActivity form = start(nextStartedActivity(list), VendorProductActivity.class);
        type(form, R.id.product_price, "2.5");
        type(form, R.id.product_total_quantity, "12");
        type(form, R.id.product_description, "Fresh " + name);
        ((android.widget.Spinner) form.findViewById(R.id.units_spinner)).setSelection(4);
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertRefused(form, R.string.info_missing_label);
        type(form, R.id.product_name, name);
        shadowOf(form).clickMenuItem(R.id.action_save);
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idleUntil("product saved", form::isFinishing);
        // Finds the saved product by the current user and title; with the same title twice,
        // getFirst returns only one of them.
        FMProduct saved = ParseQuery.getQuery(FMProduct.class).whereEqualTo("author", FMUser.currentUser())
                .whereEqualTo("title", name).getFirst();
        return saved;
    }

    private static Intent openProducts(Activity main, ListView rows) {
        // Row 1 starts the product list only after the plan is known, so the test waits for the
        // started intent.
        shadowOf(rows).performItemClick(1);
        idleUntil("products opened", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent opened = nextStartedActivity(main);
        assertEquals(VendorProductListActivity.class.getName(), opened.getComponent().getClassName());
        return opened;
    }

    private static Intent openFromDialog(Activity main, ListView rows, int row, final ParseObject wanted) {
        shadowOf(rows).performItemClick(row);
        // The dialog loads its records asynchronously, so the test waits for the wanted record's
        // id before tapping its position.
        final ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        idleUntil("row in the dialog", () -> ids(list).contains(wanted.getObjectId()));
        idleUntilRows(list, 1);
        shadowOf(list).performItemClick(ids(list).indexOf(wanted.getObjectId()));
        return nextStartedActivity(main);
    }

    private static Fragment drawerRow4(final UserMainActivity main) {
        // Position 6 in the drawer adapter is the fourth action row. The wait ends once the
        // content frame no longer holds the featured list it starts with.
        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(6);
        idleUntil("drawer row 4", () -> !(main.getFragmentManager().findFragmentById(R.id.content_frame)
                instanceof com.sydelia.farmersmarket.ui.featured.BFFFeaturedListFragment));
        return main.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Searches the market by its unique name and ticks it. */
    private static void pickMarket(VendorMarketListActivity markets, final USDAMarket market) {
        // Row 0 is a header that opens a search dialog whose view is an EditText. The search by
        // unique name should then list just this market after the header.
        final ListView list = markets.getListView();
        ((HeaderViewListAdapter) list.getAdapter()).getView(0, null, list).performClick();
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(search).getView()).setText(market.getName());
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil("market found", () -> ids(list).contains(market.getObjectId()));
        idleUntilRows(list, 2);
        shadowOf(list).performItemClick(ids(list).indexOf(market.getObjectId()));
    }

    /** Taps the photo and chooses the camera; returns the capture intent started, if any. */
    private static Intent takePhoto(Activity activity) {
        // Each screen has its own photo view. The negative button chooses the camera. Returns null
        // when nothing was started.
        activity.findViewById(activity instanceof VendorInfoActivity ? R.id.vendor_icon : R.id.iconImageView).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return nextStartedActivity(activity);
    }

    /** Ends the current user's session on the server, as when it expires or is revoked. */
    private static void endSession() throws Exception {
        // Logs out over REST with the current session token. The SDK still holds that token, so
        // its next request fails with an invalid session.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:1337/parse/logout").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
        c.setRequestProperty("X-Parse-Client-Key", "YOUR_PARSE_CLIENT_KEY");
        c.setRequestProperty("X-Parse-Session-Token", ParseUser.getCurrentUser().getSessionToken());
        assertEquals(200, c.getResponseCode());
    }

    /** Picks an image from the gallery and hands back the cropped small PNG as CropImageActivity does. */
    private static void cropPhoto(Activity activity, int imageId) throws Exception {
        // The positive button chooses the gallery, which must start ACTION_GET_CONTENT. The picked
        // PNG is returned as the result. The crop intent that follows gets the same PNG copied to
        // its EXTRA_OUTPUT path, and that Uri is handed back as the crop result.
        activity.findViewById(imageId).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = nextStartedActivity(activity);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picked = File.createTempFile("picked", ".png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(android.util.Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0));
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = nextStartedActivity(activity);
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        java.nio.file.Files.copy(picked.toPath(), new File(output.getPath()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
    }

    private static <T extends Activity> T start(Intent intent, Class<T> screen) {
        // Checks the intent targets the expected screen, then builds the activity with that same
        // intent so its extras arrive.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void assertRefused(Activity activity, int message) {
        // Refused means the expected toast and no activity started.
        assertEquals(activity.getString(message), latestToast());
        assertNull(nextStartedActivity(activity));
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static USDAMarket market() throws Exception {
        USDAMarket market = new USDAMarket();
        market.setName(unique("Vendor test market "));
        market.save();
        return market;
    }

    /**
     * Only the vendor flag is set; the vendor is not published and has no company or markets
     * unless a test adds them.
     */
    private static FMUser vendor(String name) throws Exception {
        FMUser vendor = signUp(name);
        vendor.setIsVendor(true);
        vendor.save();
        return vendor;
    }

    private static FMProduct product(FMUser vendor, String title, boolean published) throws Exception {
        FMProduct product = new FMProduct();
        product.setAuthor(vendor);
        product.setTitle(title);
        // Uses the unit "jar" so the form has a unit to show; aStoredUnitOutsideTheListIsKept
        // overrides it.
        product.setPriceUnit("jar");
        product.setIsPublished(published);
        product.save();
        return product;
    }
}
