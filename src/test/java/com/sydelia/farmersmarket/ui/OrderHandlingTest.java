/*
 * Tests, against a running Parse server under Robolectric, how a vendor moves bag orders and
 * product reservations through their statuses and how either side cancels them. Each test builds
 * its users, product and orders with the BagTest helpers. It switches the current Parse session
 * with ParseUser.become to act as the vendor, then drives the detail activities through menu
 * clicks. It waits with idleUntil for each activity to finish and for the reloaded list to show
 * the new status label. Status is read from the adapters' rendered rows, so the checks cover what
 * the lists display, and lastMail confirms that both parties were mailed.
 */
package com.sydelia.farmersmarket.ui;

import static com.sydelia.farmersmarket.ui.BagTest.bag;
import static com.sydelia.farmersmarket.ui.BagTest.confirm;
import static com.sydelia.farmersmarket.ui.BagTest.customer;
import static com.sydelia.farmersmarket.ui.BagTest.lastMail;
import static com.sydelia.farmersmarket.ui.BagTest.openOrder;
import static com.sydelia.farmersmarket.ui.BagTest.product;
import static com.sydelia.farmersmarket.ui.BagTest.productPage;
import static com.sydelia.farmersmarket.ui.BagTest.text;
import static com.sydelia.farmersmarket.ui.BagTest.vendor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;
import com.sydelia.farmersmarket.AppTestCase;
import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMOrder;
import com.sydelia.farmersmarket.model.FMProduct;
import com.sydelia.farmersmarket.model.FMReservation;
import com.sydelia.farmersmarket.model.FMUser;
import com.sydelia.farmersmarket.ui.user.FMOrderDetailActivity;
import com.sydelia.farmersmarket.ui.user.UserOrderListAdapter;
import com.sydelia.farmersmarket.ui.user.UserProductDetailActivity;
import com.sydelia.farmersmarket.ui.user.UserReservationAdapter;
import com.sydelia.farmersmarket.ui.vendor.FMReservationDetailActivity;
import com.sydelia.farmersmarket.ui.vendor.VendorMainMenuFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The vendor's order handling and product reservations (jobs 5 and 6 of the bag issue). */
public class OrderHandlingTest extends AppTestCase {

    /**
     * Shared by every adapter built here; the Robolectric application stands in for the activity
     * context the lists normally get.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * One order is stepped through every vendor status, one purchase is cancelled with a refund
     * request, and one reservation is cancelled without one.
     */
    @Test
    public void vendorMovesOrdersAlongAndCancelsThem() throws Exception {
        FMUser vendor = vendor();
        // Captured before customer() runs, so the vendor's session can be restored later with
        // ParseUser.become.
        String vendorSession = vendor.getSessionToken();
        FMProduct product = product(vendor, 3, 10);
        FMUser customer = customer();
        FMOrder order = madeOrder(customer, vendor, product, FMOrder.ORDER_RESERVATION);
        FMOrder purchase = madeOrder(customer, vendor, product, FMOrder.ORDER_PURCHASE);
        FMOrder reservation = madeOrder(customer, vendor, product, FMOrder.ORDER_RESERVATION);

        // Opened with the vendor flag false, as the customer sees it, so cancelling a purchase
        // only shows a toast pointing to the vendor's contact email.
        FMOrderDetailActivity mine = openOrder(purchase, false);
        shadowOf(mine).clickMenuItem(R.id.action_cancel_preorder);
        assertEquals(mine.getString(R.string.contact_vendor_text) + " " + vendor.getContactEmail(), latestToast());

        ParseUser.become(vendorSession);
        UserOrderListAdapter received = new UserOrderListAdapter(context, vendor);
        assertListed(received, order, "Placed");
        // The two arrays run in parallel: clicking actions[i] must make the row show shown[i], in
        // the fixed order Received, Prepared, Fulfilled. Each pass reopens the detail because the
        // previous one has finished.
        int[] actions = {R.id.action_received, R.id.action_prepared, R.id.action_fulfilled};
        String[] shown = {"Received", "Prepared", "Fulfilled"};
        for (int i = 0; i < actions.length; i++) {
            FMOrderDetailActivity detail = openOrder(order, true);
            shadowOf(detail).clickMenuItem(actions[i]);
            // The detail finishes only after its update is done, so this wait orders the toast and
            // list checks after the save.
            idleUntil("updated", detail::isFinishing);
            assertEquals(detail.getString(R.string.updated_text), latestToast());
            assertListed(received, order, shown[i]);
        }

        // A vendor cancelling a purchase must confirm a dialog first, and the row's label then
        // becomes "Cancelled" with the refund-requested text appended.
        FMOrderDetailActivity detail = openOrder(purchase, true);
        shadowOf(detail).clickMenuItem(R.id.action_cancel_preorder);
        confirm();
        idleUntil("refund requested", detail::isFinishing);
        assertEquals(detail.getString(R.string.refund_acknowledge_message), latestToast());
        assertListed(received, purchase, "Cancelled" + detail.getString(R.string.refund_requested_text));
        assertEquals("Refund requested", lastMail(vendor.getContactEmail()).getString("subject"));
        assertEquals("Refund requested", lastMail(customer.getContactEmail()).getString("subject"));

        // A cancelled reservation shows plain "Cancelled" with no refund suffix, and the mail
        // subject differs from the purchase case.
        detail = openOrder(reservation, true);
        shadowOf(detail).clickMenuItem(R.id.action_cancel_preorder);
        confirm();
        idleUntil("reservation cancelled", detail::isFinishing);
        assertEquals(detail.getString(R.string.cancel_reservation_acknowledge_message), latestToast());
        assertListed(received, reservation, "Cancelled");
        assertEquals("Reservation cancelled", lastMail(vendor.getContactEmail()).getString("subject"));
        assertEquals("Reservation cancelled", lastMail(customer.getContactEmail()).getString("subject"));
    }

    /**
     * Checks that the list adapters reset the note icon when a row view is recycled, for both
     * orders and reservations.
     */
    @Test
    public void reusedRowsShowTheNoteIconOnlyForANote() throws Exception {
        FMUser vendor = vendor();
        String vendorSession = vendor.getSessionToken();
        FMProduct product = product(vendor, 3, 10);
        FMUser customer = customer();
        FMOrder noted = madeOrder(customer, vendor, product, FMOrder.ORDER_RESERVATION);
        // The note is added after madeOrder has already saved, so a second save is needed for the
        // server copy to carry it.
        noted.setNote("by noon");
        noted.save();
        FMOrder plain = madeOrder(customer, vendor, product, FMOrder.ORDER_RESERVATION);
        FMReservation notedReservation = reservation(customer, vendor, product, "by noon");
        // An empty note counts as no note, so this row's icon must be hidden.
        FMReservation plainReservation = reservation(customer, vendor, product, "");

        ParseUser.become(vendorSession);
        assertNoteIconFollowsTheRow(new UserOrderListAdapter(context, vendor), noted, plain);
        assertNoteIconFollowsTheRow(new UserReservationAdapter(context, vendor), notedReservation, plainReservation);
    }

    /**
     * Covers the whole reservation flow: the customer fills in the form, reserves and cancels, and
     * then the vendor walks the same reservation through every status.
     */
    @Test
    public void productReservationIsMadeThenHandledByVendorAndCancelledByCustomer() throws Exception {
        FMUser vendor = vendor();
        String vendorSession = vendor.getSessionToken();
        // The unit price of 2.5 drives the form's total: 3 × 2.5 gives the "$7.5" checked below.
        FMProduct product = product(vendor, 2.5, 10);
        FMUser customer = signUp("customer");

        UserProductDetailActivity page = productPage(product);
        // Robolectric records the started intent but does not launch the activity, so the test
        // builds the reservation form from that intent itself.
        shadowOf(page).clickMenuItem(R.id.action_reserve);
        Intent start = nextStartedActivity(page);
        assertEquals(FMReservationDetailActivity.class.getName(), start.getComponent().getClassName());
        FMReservationDetailActivity form = Robolectric.buildActivity(FMReservationDetailActivity.class, start).setup().get();
        idleUntil("product", () -> text(form.findViewById(R.id.product_text)).equals(product.getTitle()));
        EditText quantity = form.findViewById(R.id.quantity_text);
        quantity.setText("3");
        // The total is recomputed when the quantity field loses focus; no real focus change
        // happens here, so the listener is called directly.
        quantity.getOnFocusChangeListener().onFocusChange(quantity, false);
        assertEquals("$7.5", text(form.findViewById(R.id.total_text)));
        // A non-numeric quantity leaves the last good total, "$7.5", in place instead of clearing
        // or failing.
        quantity.setText("three");
        quantity.getOnFocusChangeListener().onFocusChange(quantity, false);
        assertEquals("$7.5", text(form.findViewById(R.id.total_text)));
        ((EditText) form.findViewById(R.id.note_text)).setText("by noon");
        form.findViewById(R.id.reserveButton).performClick();
        idleUntil("reserved", form::isFinishing);
        assertEquals(form.getString(R.string.thanks_text), latestToast());

        // The saved reservation is found by its customer. It starts at status 0, which the list
        // shows as "Placed", and stores the quantity as a double (3.0).
        FMReservation reservation = ParseQuery.getQuery(FMReservation.class).whereEqualTo("customer", customer).getFirst();
        assertEquals(0, reservation.getStatus());
        assertEquals(3.0, reservation.getQuantity(), 0);
        assertEquals(7.5, reservation.getTotalPrice(), 0.001);
        assertEquals("by noon", reservation.getNote());
        // to vendor.getEmail(), which parse-server hides from other users unless protectedFields opens it (index.js)
        assertTrue(lastMail("subject", "Reservation of " + product.getTitle()).getString("text").contains("reserves 3.0 lb"));
        // Built without a vendor, this adapter lists the current user's own reservations.
        UserReservationAdapter mine = new UserReservationAdapter(context);
        assertListed(mine, reservation, "Placed");
        // Opened with the vendor flag false, this gives the customer's menu, where action_cancel
        // cancels outright with no confirmation step.
        FMReservationDetailActivity detail = openReservation(reservation, false);
        shadowOf(detail).clickMenuItem(R.id.action_cancel);
        idleUntil("cancelled", detail::isFinishing);
        assertListed(mine, reservation, "Cancelled");

        // The vendor's actions still apply to a reservation the customer already cancelled; the
        // last one sets "Cancelled" again. Every pass checks that the quantity is shown as "3.0".
        ParseUser.become(vendorSession);
        UserReservationAdapter vendorList = new UserReservationAdapter(context, vendor);
        int[] actions = {R.id.action_received, R.id.action_prepared, R.id.action_fulfilled, R.id.action_cancelled};
        String[] shown = {"Received", "Prepared", "Fulfilled", "Cancelled"};
        for (int i = 0; i < actions.length; i++) {
            detail = openReservation(reservation, true);
            assertEquals("3.0", text(detail.findViewById(R.id.quantity_text)));
            shadowOf(detail).clickMenuItem(actions[i]);
            idleUntil("updated", detail::isFinishing);
            assertListed(vendorList, reservation, shown[i]);
        }
    }

    /**
     * A reservation keeps the total saved with it: 3 at 2.5 stays "$7.5" even after the unit price
     * becomes 4, rather than the recomputed 3 × 4 = 12.
     */
    @Test
    public void reservationShowsItsStoredTotalAfterThePriceChanges() throws Exception {
        FMUser vendor = vendor();
        String vendorSession = vendor.getSessionToken();
        FMProduct product = product(vendor, 2.5, 10);
        // Built directly rather than through the form, so the stored total is exactly the one
        // given here.
        FMReservation reservation = new FMReservation();
        reservation.setProduct(product);
        reservation.setVendor(vendor);
        reservation.setCustomer(customer());
        reservation.setQuantity(3);
        reservation.setTotalPrice(7.5);
        reservation.save();
        // The product is edited under the vendor's session, since the current user was switched by
        // customer().
        ParseUser.become(vendorSession);
        product.setUnitPrice(4);
        product.save();

        FMReservationDetailActivity detail = openReservation(reservation, true);
        assertEquals("3.0", text(detail.findViewById(R.id.quantity_text)));
        assertEquals("$7.5", text(detail.findViewById(R.id.total_text)));
    }

    /** A reserved or bought order, as reserve/order leave it. */
    private static FMOrder madeOrder(FMUser customer, FMUser vendor, FMProduct product, int type) throws Exception {
        // bag() returns the customer's order for the product. Marking it ORDER_MADE with the given
        // type makes it look like a placed reservation or purchase rather than an open bag.
        FMOrder order = bag(customer, vendor, product);
        order.setOrderStatus(FMOrder.ORDER_MADE);
        order.setOrderType(type);
        order.save();
        return order;
    }

    /**
     * Saves a minimal reservation with quantity 1 and no total price, which is enough for the list
     * rows and their note icon.
     */
    private static FMReservation reservation(FMUser customer, FMUser vendor, FMProduct product, String note) throws Exception {
        FMReservation reservation = new FMReservation();
        reservation.setCustomer(customer);
        reservation.setVendor(vendor);
        reservation.setProduct(product);
        reservation.setQuantity(1);
        reservation.setNote(note);
        reservation.save();
        return reservation;
    }

    /** The noted object's row shows the note icon; the same row reused for the plain one hides it. */
    private static void assertNoteIconFollowsTheRow(ParseQueryAdapter<? extends ParseObject> list, ParseObject noted, ParseObject plain) {
        // At least two rows are awaited because position() finds each object by id, so any other
        // rows in the list do not affect the check.
        list.loadObjects();
        idleUntil("both rows", () -> list.getCount() >= 2);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // A null convertView makes the adapter inflate a fresh row for the noted object.
        View row = list.getView(position(list, noted), null, parent);
        assertEquals(View.VISIBLE, row.findViewById(R.id.noteImageView).getVisibility());
        // That same view is passed back as convertView, so a hidden icon proves the adapter resets
        // visibility instead of keeping the noted row's state.
        row = list.getView(position(list, plain), row, parent);
        assertEquals(View.GONE, row.findViewById(R.id.noteImageView).getVisibility());
    }

    /**
     * Linear search by objectId. It fails the test with an AssertionError when the object is not
     * among the loaded rows.
     */
    private static int position(ParseQueryAdapter<? extends ParseObject> list, ParseObject row) {
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItem(i).getObjectId().equals(row.getObjectId())) return i;
        }
        throw new AssertionError("no row " + row.getObjectId());
    }

    /** FMReservationDetailActivity with the intent the reservation lists build, loaded. */
    private static FMReservationDetailActivity openReservation(FMReservation reservation, boolean vendor) {
        // The vendor flag selects the vendor's or the customer's menu in the detail activity.
        Intent intent = new Intent().putExtra(FMReservationDetailActivity.RESERVATION_OBJECT_ID, reservation.getObjectId())
                .putExtra(VendorMainMenuFragment.VENDOR_IDENTIFIER, vendor);
        FMReservationDetailActivity detail = Robolectric.buildActivity(FMReservationDetailActivity.class, intent).setup().get();
        // A non-empty product name signals that the reservation has been fetched and bound.
        idleUntil("reservation", () -> text(detail.findViewById(R.id.product_text)).length() > 0);
        return detail;
    }

    /** Reloads the list until the row of this object shows the status. */
    private static void assertListed(ParseQueryAdapter<? extends ParseObject> list, ParseObject row, String status) {
        // The list is reloaded once, then polled. Each poll renders a fresh row for the matching
        // object and returns false while the row is absent or its label differs, so idleUntil
        // keeps waiting.
        list.loadObjects();
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        idleUntil("row shows " + status, () -> {
            for (int i = 0; i < list.getCount(); i++) {
                if (list.getItem(i).getObjectId().equals(row.getObjectId())) {
                    return status.equals(text(list.getView(i, null, parent).findViewById(R.id.statusLabel)));
                }
            }
            return false;
        });
    }
}
