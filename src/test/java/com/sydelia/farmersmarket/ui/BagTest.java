/*
 * Drives the customer bag from start to finish against the app's Parse backend, in a simulated
 * Android runtime. Product pages add units to one open order per vendor, and the order detail
 * screen edits, reserves or buys that order. The card form saves a card for the purchase. Tests
 * build their rows with the static helpers at the bottom (vendor, product, customer, bag) and open
 * screens with intents shaped like the app's own. Loads and saves finish asynchronously, so each
 * check polls with idleUntil. Outgoing mail is read back from the log that lastMail scans, and a
 * card charge shows up as the end of that mail's text.
 */
package com.sydelia.farmersmarket.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.parse.ParseACL;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.stripe.android.Stripe;
import com.sydelia.farmersmarket.AppTestCase;
import com.sydelia.farmersmarket.FarmersMarketApplication;
import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.BFFPromotion;
import com.sydelia.farmersmarket.model.BFFRedeemedPromotion;
import com.sydelia.farmersmarket.model.FMCreditCard;
import com.sydelia.farmersmarket.model.FMOrder;
import com.sydelia.farmersmarket.model.FMOrderItem;
import com.sydelia.farmersmarket.model.FMProduct;
import com.sydelia.farmersmarket.model.FMUser;
import com.sydelia.farmersmarket.ui.user.FMOrderDetailActivity;
import com.sydelia.farmersmarket.ui.user.FMPaymentActivity;
import com.sydelia.farmersmarket.ui.user.UserContactInfoActivity;
import com.sydelia.farmersmarket.ui.user.UserProductDetailActivity;
import com.sydelia.farmersmarket.ui.user.UserProductListActivity;
import com.sydelia.farmersmarket.ui.vendor.VendorMainMenuFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Bag, reserving it and buying it by card (jobs 1-4 of the bag issue). */
public class BagTest extends AppTestCase {

    @Test
    public void reserveButtonFillsOneOpenOrderPerVendor() throws Exception {
        FMUser vendor = vendor();
        FMProduct apples = product(vendor, 4.5, 3);
        FMProduct soldOut = product(vendor, 2, 0);
        ParseUser.logOut(); // a visitor again

        // The same page object is kept after signing up below, so the test expects the reserve
        // button to work for a user who signed in after the page was built.
        UserProductDetailActivity page = productPage(apples);
        page.findViewById(R.id.reserveButton).performClick();
        assertEquals(page.getString(R.string.please_signup_or_login), latestToast());

        FMUser customer = signUp("customer");
        // Two taps on one product must grow a single item to quantity 2 in a single order, and 2 ×
        // 4.5 gives the 9.0 total checked below.
        tapAndWaitSaved(page);
        tapAndWaitSaved(page);
        List<FMOrder> orders = ParseQuery.getQuery(FMOrder.class).whereEqualTo("customer", customer)
                .include("orderItems").find();
        assertEquals(1, orders.size());
        FMOrder bag = orders.get(0);
        assertEquals(vendor.getObjectId(), bag.getVendor().getObjectId());
        assertEquals(FMOrder.ORDER_NOT_MADE, bag.getOrderStatus());
        assertEquals(1, bag.getOrderItems().size());
        assertEquals(2.0, bag.getOrderItems().get(0).getQuantity(), 0);
        assertEquals(9.0, bag.getTotalAmount(), 0.001);

        // A product with 0 left is refused with the out-of-stock toast; the assertion runs without
        // idling, so the toast appears on the click itself.
        page = productPage(soldOut);
        page.findViewById(R.id.reserveButton).performClick();
        assertEquals(page.getString(R.string.run_out_of_stock_notice), latestToast());
    }

    @Test
    public void reserveButtonStopsAtTheStockLeft() throws Exception {
        // With a stock of 2, two taps fill it and the third must be refused without saving a third
        // unit.
        FMProduct figs = product(vendor(), 4, 2);
        FMUser customer = signUp("customer");
        UserProductDetailActivity page = productPage(figs);
        tapAndWaitSaved(page);
        tapAndWaitSaved(page);
        page.findViewById(R.id.reserveButton).performClick();
        assertEquals(page.getString(R.string.run_out_of_stock_notice), latestToast());
        // Gives any save started by the refused tap time to land before the stored quantity is
        // read.
        idleFor(500);
        FMOrder bag = ParseQuery.getQuery(FMOrder.class).whereEqualTo("customer", customer).include("orderItems").getFirst();
        assertEquals(2.0, bag.getOrderItems().get(0).getQuantity(), 0);
        // The price line shows the stock left before the slash (BrowseTest's details check reads 3
        // left of 5 as 3.0/5.0), so it must read 0.0 once both units are in the bag.
        assertTrue(text(page.findViewById(R.id.textView3)).contains(", 0.0/"));
    }

    @Test
    public void reserveAndFavouriteWaitForTheProduct() throws Exception {
        // Deleting the product right after saving makes the page's load fail, and the page's title
        // then turns to the error text.
        FMProduct gone = product(vendor(), 3, 5);
        gone.delete();
        signUp("customer");
        Intent intent = new Intent().putExtra("ID_IDENTIFIER", gone.getObjectId());
        UserProductDetailActivity page = Robolectric.buildActivity(UserProductDetailActivity.class, intent).setup().get();
        String failed = page.getString(R.string.something_wrong_text);
        idleUntil("load failed", () -> failed.equals(String.valueOf(page.getActionBar().getTitle())));
        // Neither tap may crash while the product is missing; surviving these calls and the short
        // idle is the whole test.
        page.findViewById(R.id.reserveButton).performClick();
        shadowOf(page).clickMenuItem(R.id.action_favorites);
        idleFor(300);
    }

    @Test
    public void bagAsksForContactInfoThenEditsQuantitiesWithinStock() throws Exception {
        FMUser vendor = vendor();
        FMProduct pears = product(vendor, 2, 2);
        FMProduct plums = product(vendor, 3, 10);
        FMUser customer = signUp("customer");
        // The bag holds one pear at 2.00 and one plum at 3.00, hence the $5.00 subtotal below.
        FMOrder order = bag(customer, vendor, pears, plums);

        UserProductDetailActivity page = productPage(pears);
        // The customer has no contact info yet, so opening the bag starts the contact form with
        // the need-full-info toast instead of the order.
        Intent contact = openFilledBag(page);
        assertEquals(UserContactInfoActivity.class.getName(), contact.getComponent().getClassName());
        assertEquals(page.getString(R.string.need_full_info_text), latestToast());

        // Once the contact info is complete, a fresh page opens the order detail as the customer's
        // view.
        fillContactInfo(customer);
        page = productPage(pears);
        Intent opened = openFilledBag(page);
        assertEquals(FMOrderDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The default of true makes this fail when the extra is missing, not only when it is true.
        assertFalse(opened.getBooleanExtra(VendorMainMenuFragment.VENDOR_IDENTIFIER, true));

        FMOrderDetailActivity bag = Robolectric.buildActivity(FMOrderDetailActivity.class, opened).setup().get();
        ListView list = bag.findViewById(R.id.order_item_listView);
        // Four rows are the header, the two items and the footer, so row 1 is the first item, the
        // pears.
        idleUntilRows(list, 4);
        assertEquals(pears.getTitle(), text(list.getChildAt(1).findViewById(R.id.item_title_textView)));
        assertEquals("$5.00", text(bag.findViewById(R.id.subtotal_textView)));

        View pearRow = list.getChildAt(1);
        // One more pear makes 2 × 2 + 3 = $7.00, and reaching the stock of 2 disables the plus
        // button.
        pearRow.findViewById(R.id.plus_button).performClick();
        assertEquals("2.0", text(pearRow.findViewById(R.id.item_quantity_textView)));
        assertFalse(pearRow.findViewById(R.id.plus_button).isEnabled()); // only 2 pears left
        assertEquals("$7.00", text(bag.findViewById(R.id.subtotal_textView)));

        // Lets the list settle after the change before the plum row at index 2 is touched.
        idleUntilRows(list, 4);
        list.getChildAt(2).findViewById(R.id.minus_button).performClick(); // 1 plum -> removed
        // With the plum row gone, three rows remain and the subtotal drops to 2 × 2 = $4.00.
        idleUntilRows(list, 3);
        assertEquals("$4.00", text(bag.findViewById(R.id.subtotal_textView)));
        ((EditText) bag.findViewById(R.id.order_note_editText)).setText("after five");
        shadowOf(bag).clickMenuItem(R.id.action_save);
        idleUntil("saved", () -> bag.getString(R.string.saved_text).equals(latestToast()));

        // include fetches the item objects along with the order, so their quantities can be read
        // without separate fetches.
        order = ParseQuery.getQuery(FMOrder.class).include("orderItems").get(order.getObjectId());
        assertEquals(1, order.getOrderItems().size());
        assertEquals(2.0, order.getOrderItems().get(0).getQuantity(), 0);
        assertEquals(4.0, order.getTotalAmount(), 0.001);
        assertEquals("after five", order.getNote());
    }

    @Test
    public void bagAsksForContactInfoWhenOnlyThePhoneIsSet() throws Exception {
        FMUser vendor = vendor();
        FMProduct figs = product(vendor, 2, 5);
        FMUser customer = signUp("customer");
        // A phone number alone is not complete contact info, so the bag still routes to the
        // contact form.
        customer.setPhone("5125550100");
        customer.save();
        bag(customer, vendor, figs);

        UserProductDetailActivity page = productPage(figs);
        assertEquals(UserContactInfoActivity.class.getName(), openFilledBag(page).getComponent().getClassName());
        assertEquals(page.getString(R.string.need_full_info_text), latestToast());
    }

    @Test
    public void bagBeyondTheStockLeftIsNeitherReservedNorBought() throws Exception {
        FMUser vendor = vendor();
        FMUser customer = customer();
        FMOrder order = bag(customer, vendor, product(vendor, 3, 2));
        // Quantity 3 against 2 left; setTotalAmount is called again so the stored total follows
        // the raised quantity.
        order.getOrderItems().get(0).setQuantity(3.0); // the stock fell after the bag was filled
        order.setTotalAmount();
        order.save();
        FMOrderDetailActivity bag = openOrder(order, false);
        String notice = bag.getString(R.string.more_than_availabled);
        // Both the reserve button and the buy button must stop at the notice after the
        // confirmation. Toasts are reset each round so the second notice is not matched by the
        // first.
        for (int button : new int[] {R.id.preorder_button, R.id.order_button}) {
            ShadowToast.reset();
            bag.findViewById(button).performClick();
            confirm();
            idleUntil("notice", () -> notice.equals(latestToast()));
        }
        // After a further pause nothing may have moved on: the screen stays open, no card form was
        // started and the order is still not made.
        idleFor(500);
        assertFalse(bag.isFinishing());
        assertNull(shadowOf(bag).getNextStartedActivityForResult());
        order.fetch();
        assertEquals(FMOrder.ORDER_NOT_MADE, order.getOrderStatus());
    }

    @Test
    public void orderThatFailsToLoadClosesWithTheError() throws Exception {
        FMUser vendor = vendor();
        FMOrder order = bag(customer(), vendor, product(vendor, 2, 5));
        order.delete();
        // Clears the toasts left by setup, so the assertion below sees only what the failed load
        // shows.
        ShadowToast.reset();
        Intent intent = new Intent().putExtra(UserProductListActivity.ORDER_ID_IDENTIFIER, order.getObjectId())
                .putExtra(VendorMainMenuFragment.VENDOR_IDENTIFIER, false);
        FMOrderDetailActivity bag = Robolectric.buildActivity(FMOrderDetailActivity.class, intent).setup().get();
        // A deleted order cannot load, so the screen must close itself and leave a non-empty
        // toast.
        idleUntil("closed", bag::isFinishing);
        assertTrue(latestToast().length() > 0);
    }

    @Test
    public void reservingTheBagMakesANumberedOrderAndMailsBoth() throws Exception {
        FMUser vendor = vendor();
        FMProduct eggs = product(vendor, 5, 10);
        FMUser customer = customer();
        FMOrder order = bag(customer, vendor, eggs);

        FMOrderDetailActivity bag = openOrder(order, false);
        // preorder_button reserves the order; confirm answers the dialog it raises, and the screen
        // closes once the order is stored.
        bag.findViewById(R.id.preorder_button).performClick();
        confirm();
        idleUntil("reserved", bag::isFinishing);
        assertEquals(bag.getString(R.string.thanks_text), latestToast());

        order.fetch();
        assertEquals(FMOrder.ORDER_MADE, order.getOrderStatus());
        assertEquals(FMOrder.ORDER_RESERVATION, order.getOrderType());
        // The order gets a positive number, and both parties' mail carries it in a subject built
        // as company, ': order ', number.
        assertTrue(order.getOrderNo() > 0);
        String subject = vendor.getCompany() + ": order " + order.getOrderNo();
        assertEquals(subject, lastMail(customer.getContactEmail()).getString("subject"));
        assertEquals(subject, lastMail(vendor.getContactEmail()).getString("subject"));
    }

    @Test
    public void reservingWithAPromotionRedeemsItAtTheVendor() throws Exception {
        FMUser vendor = vendor();
        FMUser customer = customer();
        FMOrder order = bag(customer, vendor, product(vendor, 1000, 10));
        // Promotion rows live in the shared backend, so the finally block switches this one off
        // again for the tests that follow.
        BFFPromotion promotion = new BFFPromotion();
        promotion.put("isGoing", true);
        promotion.put("languageRegion", "zh");
        promotion.put("summary", "10 off");
        promotion.put("total", 1000000);
        promotion.save();
        try {
            FarmersMarketApplication.setHasPromotion(true);
            FMOrderDetailActivity bag = openOrder(order, false);
            // Pressing only after the private mPromotion is set makes the redemption below depend
            // on the loaded promotion, not on load timing.
            idleUntil("promotion", () -> ReflectionHelpers.getField(bag, "mPromotion") != null);
            bag.findViewById(R.id.preorder_button).performClick();
            confirm();
            idleUntil("reserved", bag::isFinishing);
        } finally {
            promotion.put("isGoing", false);
            promotion.save();
        }
        ParseQuery<BFFRedeemedPromotion> redeemed = ParseQuery.getQuery(BFFRedeemedPromotion.class).whereEqualTo("customer", customer);
        // The redemption row may land after the screen has closed, hence polling its count; the
        // row must record the order's vendor.
        idleUntil("redeemed", () -> redeemed.count() > 0);
        assertEquals(vendor.getObjectId(), redeemed.getFirst().getParseUser("vendor").getObjectId());
    }

    @Test
    public void buyingByCardChecksTheCardThenChargesItNowAndFromFile() throws Exception {
        FMUser vendor = vendor();
        FMProduct honey = product(vendor, 7.25, 10);
        FMUser customer = customer();
        FMOrder order = bag(customer, vendor, honey);

        FMOrderDetailActivity bag = openOrder(order, false);
        // With no card on file yet, confirming the purchase starts the card form for a result
        // rather than a card picker.
        bag.findViewById(R.id.order_button).performClick();
        confirm();
        idleUntil("card form", () -> shadowOf(bag).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult cardForm = shadowOf(bag).getNextStartedActivityForResult();
        assertEquals(FMPaymentActivity.class.getName(), cardForm.intent.getComponent().getClassName());

        // The card form is built from the exact intent the order screen started, so it gets the
        // same extras.
        FMPaymentActivity form = Robolectric.buildActivity(FMPaymentActivity.class, cardForm.intent).setup().get();
        ((EditText) form.findViewById(R.id.number)).setText("4242424242424241");
        ((EditText) form.findViewById(R.id.cvc)).setText("123");
        ((Spinner) form.findViewById(R.id.expYear)).setSelection(4);
        // This number is refused by the form's own validation before any charge attempt, so the
        // toast appears at once.
        form.findViewById(R.id.save).performClick();
        assertEquals(form.getString(R.string.validationErrors), latestToast());

        ((EditText) form.findViewById(R.id.number)).setText("4242424242424242");
        // Changing only the last digit passes validation; the payment call then declines the card
        // and the form stays open.
        form.findViewById(R.id.save).performClick();
        idleUntil("declined", () -> "Your card was declined.".equals(latestToast()));
        assertFalse(form.isFinishing());

        // setApprovedForTest makes the next attempt succeed, and finally turns it off so later
        // tests see declines again.
        Stripe.setApprovedForTest(true);
        try {
            form.findViewById(R.id.save).performClick();
            idleUntil("card saved", form::isFinishing);
        } finally {
            Stripe.setApprovedForTest(false);
        }
        // The form returns RESULT_OK with a Stripe customer id. That id must equal the one stored
        // on the new card row, which also holds the last four digits, the type and the year picked
        // at spinner position 4.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        String token = shadowOf(form).getResultIntent().getStringExtra(FMOrderDetailActivity.STRIPE_CUSTOMER_ID);
        FMCreditCard card = ParseQuery.getQuery(FMCreditCard.class).whereEqualTo("owner", customer).getFirst();
        assertEquals(token, card.getStripeCustomerId());
        assertEquals("4242", card.getLastFourDigit());
        assertEquals("Visa", card.getCreditCardType());
        assertEquals(2030, card.getExpirationYear());

        // Hands the form's result back to the order screen as the platform would, and the screen
        // then charges 7.25 as 725 cents.
        shadowOf(bag).receiveResult(cardForm.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        idleUntil("charged", bag::isFinishing);
        order.fetch();
        assertEquals(FMOrder.ORDER_MADE, order.getOrderStatus());
        assertEquals(FMOrder.ORDER_PURCHASE, order.getOrderType());
        assertTrue(lastMail(vendor.getContactEmail()).getString("text").endsWith("Charged 725 cents to " + token));

        // A second bag now finds the saved card. Once isCardsOnFile is true, ordering shows a
        // picker after the confirmation, and its first entry is that card.
        FMOrder second = bag(customer, vendor, product(vendor, 14.5, 10));
        FMOrderDetailActivity secondBag = openOrder(second, false);
        idleUntil("card on file", () -> ReflectionHelpers.<Boolean>getField(secondBag, "isCardsOnFile"));
        secondBag.findViewById(R.id.order_button).performClick();
        AlertDialog confirmation = confirm();
        // The picker is a new dialog, recognised because it is no longer the confirmation that
        // confirm returned.
        idleUntil("card picker", () -> ShadowAlertDialog.getLatestAlertDialog() != confirmation);
        ListView cards = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(card.getObjectId(), ((FMCreditCard) cards.getAdapter().getItem(0)).getObjectId());
        shadowOf(cards).performItemClick(0);
        idleUntil("charged from file", secondBag::isFinishing);
        second.fetch();
        assertEquals(FMOrder.ORDER_MADE, second.getOrderStatus());
        // 14.5 becomes 1450 cents, charged to the same customer id as the first purchase.
        assertTrue(lastMail(customer.getContactEmail()).getString("text").endsWith("Charged 1450 cents to " + token));
    }

    @Test
    public void cardPickerShowsAgainAfterItWasCancelled() throws Exception {
        FMUser vendor = vendor();
        FMUser customer = customer();
        // storedCard gives the customer a card on file, so ordering goes to the picker.
        storedCard(customer);
        FMOrderDetailActivity bag = openOrder(bag(customer, vendor, product(vendor, 6, 10)), false);
        // Cancelling the picker with its negative button must leave the order screen able to show
        // it again. The second pickCard waits for a dialog other than its own fresh confirmation.
        pickCard(bag).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        pickCard(bag);
    }

    @Test
    public void cardIsChargedTheTotalToTheCent() throws Exception {
        FMUser vendor = vendor();
        FMUser customer = customer();
        FMCreditCard card = storedCard(customer);
        // 1.15 × 100 in double arithmetic is just below 115, so the expected 115 cents requires
        // the amount to be rounded to the cent rather than cut off.
        FMOrderDetailActivity bag = openOrder(bag(customer, vendor, product(vendor, 1.15, 10)), false);
        shadowOf(pickCard(bag).getListView()).performItemClick(0);
        idleUntil("charged", bag::isFinishing);
        assertTrue(lastMail(customer.getContactEmail()).getString("text").endsWith("Charged 115 cents to " + card.getStripeCustomerId()));
    }

    @Test
    public void cardPurchaseKeepsTheNoteTyped() throws Exception {
        FMUser vendor = vendor();
        FMUser customer = customer();
        storedCard(customer);
        FMOrder order = bag(customer, vendor, product(vendor, 6, 10));
        FMOrderDetailActivity bag = openOrder(order, false);
        ((EditText) bag.findViewById(R.id.order_note_editText)).setText("by noon");
        // The note is typed but never saved through the menu; the purchase itself must carry it
        // into the mail and into the stored order.
        shadowOf(pickCard(bag).getListView()).performItemClick(0);
        idleUntil("charged", bag::isFinishing);
        assertTrue(lastMail(customer.getContactEmail()).getString("text").contains("Note: by noon"));
        order.fetch();
        assertEquals("by noon", order.getNote());
    }

    /**
     * Saves a card row without going through the card form. It gets a Stripe customer id unique to
     * each call and the default ACL, which is enough for the order screen to count a card on file.
     */
    private static FMCreditCard storedCard(FMUser owner) throws Exception {
        FMCreditCard card = new FMCreditCard();
        card.setOwner(owner);
        card.setCreditCardType("Visa");
        card.setLastFourDigit("4242");
        card.setStripeCustomerId(unique("cus_"));
        card.setDefaultACL();
        card.save();
        return card;
    }

    /** Orders the open bag with a card on file; returns the card picker that shows. */
    private static AlertDialog pickCard(FMOrderDetailActivity bag) {
        // isCardsOnFile is set by the screen's own query; tapping order before it is true starts
        // the card form, as in the first card purchase.
        idleUntil("card on file", () -> ReflectionHelpers.<Boolean>getField(bag, "isCardsOnFile"));
        bag.findViewById(R.id.order_button).performClick();
        AlertDialog confirmation = confirm();
        idleUntil("card picker", () -> ShadowAlertDialog.getLatestAlertDialog() != confirmation);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static FMUser vendor() throws Exception {
        // signUp leaves the new vendor as the current user; the unique company and email keep
        // subject and mail lookups from matching other tests.
        FMUser vendor = signUp("vendor");
        vendor.setCompany(unique("Farm "));
        vendor.setContactEmail(unique("shop") + "@example.com");
        vendor.save();
        return vendor;
    }

    /**
     * Saves a published product by the given vendor; left is the stock that the reserve button and
     * the bag's quantity checks compare against.
     */
    static FMProduct product(FMUser vendor, double price, double left) throws Exception {
        FMProduct product = new FMProduct();
        product.setTitle(unique("Produce "));
        product.setUnitPrice(price);
        product.setPriceUnit("lb");
        product.setLeft(left);
        product.setAuthor(vendor);
        product.setIsPublished(true);
        product.save();
        return product;
    }

    /** A signed-in customer whose contact info is complete. */
    static FMUser customer() throws Exception {
        FMUser customer = signUp("customer");
        fillContactInfo(customer);
        return customer;
    }

    static void fillContactInfo(FMUser customer) throws Exception {
        // Together these fields make the contact info complete;
        // bagAsksForContactInfoWhenOnlyThePhoneIsSet shows that a phone alone is not enough.
        customer.setFirstName("Ann");
        customer.setLastName("Lee");
        customer.setPhone("5125550100");
        customer.setAddress1("1 Main St");
        customer.setCity("Austin");
        customer.setState("TX");
        customer.setZipcode("78701");
        // A unique contact email for each customer lets lastMail pick out this customer's mail.
        customer.setContactEmail(unique("buyer") + "@example.com");
        customer.save();
    }

    /** An open order (bag), one unit per product, as the reserve button saves it. */
    static FMOrder bag(FMUser customer, FMUser vendor, FMProduct... products) throws Exception {
        // Each product gets its own item at quantity 1, so repeating a product gives separate
        // items rather than a larger quantity.
        ArrayList<FMOrderItem> items = new ArrayList<>();
        for (FMProduct product : products) {
            FMOrderItem item = new FMOrderItem();
            item.setProduct(product);
            item.setQuantity(1.0);
            items.add(item);
        }
        FMOrder order = new FMOrder();
        order.setCustomer(customer);
        order.setVendor(vendor);
        order.setOrderStatus(FMOrder.ORDER_NOT_MADE);
        order.setNote("");
        order.setOrderItems(items);
        // Called after setOrderItems, so the total is taken from the items just set.
        order.setTotalAmount();
        // The customer owns the order, anyone may read it, and the vendor may also write it.
        ParseACL acl = new ParseACL(customer);
        acl.setPublicReadAccess(true);
        acl.setWriteAccess(vendor, true);
        order.setACL(acl);
        order.save();
        return order;
    }

    /** FMOrderDetailActivity, loaded, with the intent the bag actions and order lists build. */
    static FMOrderDetailActivity openOrder(FMOrder order, boolean vendor) {
        Intent intent = new Intent().putExtra(UserProductListActivity.ORDER_ID_IDENTIFIER, order.getObjectId())
                .putExtra(VendorMainMenuFragment.VENDOR_IDENTIFIER, vendor);
        FMOrderDetailActivity detail = Robolectric.buildActivity(FMOrderDetailActivity.class, intent).setup().get();
        // Three rows is the smallest filled list (header, one item, footer), so reaching it means
        // the order has loaded.
        idleUntilRows((ListView) detail.findViewById(R.id.order_item_listView), 3); // header, items, footer
        return detail;
    }

    /** Presses the positive button of the confirmation dialog just shown. */
    static AlertDialog confirm() {
        // Takes the latest dialog, so call it only right after the click that shows the
        // confirmation. The returned dialog lets callers tell a later dialog apart by identity.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    static JSONObject lastMail(String to) throws Exception {
        return lastMail("to", to);
    }

    static JSONObject lastMail(String field, String value) throws Exception {
        JSONObject last = null;
        // Reads the whole mail log on every call, one JSON mail per line. The last line whose
        // field matches wins, so the newest mail for the value is returned.
        for (String line : Files.readAllLines(new File(System.getProperty("parse.stateDir"), "mail.jsonl").toPath())) {
            JSONObject mail = new JSONObject(line);
            if (value.equals(mail.optString(field))) last = mail;
        }
        // Fails the test with the field and value in the message when no mail matches, rather than
        // returning null.
        assertTrue("a mail with " + field + " " + value, last != null);
        return last;
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static UserProductDetailActivity productPage(FMProduct product) {
        Intent intent = new Intent().putExtra("ID_IDENTIFIER", product.getObjectId());
        UserProductDetailActivity page = Robolectric.buildActivity(UserProductDetailActivity.class, intent).setup().get();
        // Waits until the title view shows the product's title, which means the page's load has
        // finished.
        idleUntil("product", () -> text(page.findViewById(R.id.textView2)).equals(product.getTitle()));
        return page;
    }

    private static void tapAndWaitSaved(UserProductDetailActivity page) {
        // Resetting first keeps a saved toast from an earlier tap from satisfying the wait.
        ShadowToast.reset();
        page.findViewById(R.id.reserveButton).performClick();
        idleUntil("bag saved", () -> page.getString(R.string.saved_text).equals(latestToast()));
    }

    /** Taps the filled bag until the page has found the open order; returns what it starts. */
    private static Intent openFilledBag(UserProductDetailActivity page) {
        // A one-element array is used because the lambda cannot assign a local. Each poll taps the
        // menu item again, because taps made before the page finds the open order start nothing.
        final Intent[] started = new Intent[1];
        idleUntil("bag opens", () -> {
            shadowOf(page).clickMenuItem(R.id.action_filled_bag);
            started[0] = nextStartedActivity(page);
            return started[0] != null;
        });
        return started[0];
    }
}
