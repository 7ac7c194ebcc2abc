/*
 * Robolectric tests for the market manager screen, which lists the markets linked to the signed-in
 * manager and shows the first market's published new arrivals with paging. It posts those arrivals
 * through a compose screen that sends a push to that market's channel. Tests seed markets, vendors
 * and products through helpers shared with other test classes and sign up a manager linked by
 * FMManagerMarket records. They then drive menu items and list rows while idling until rows or
 * started activities appear. Edge cases cover posting before data loads, having no managed market,
 * blank push text and reused list rows.
 */
package com.sydelia.farmersmarket.ui;

import static com.sydelia.farmersmarket.ui.AccountTest.assertReusedRow;
import static com.sydelia.farmersmarket.ui.AccountTest.photo;
import static com.sydelia.farmersmarket.ui.VendorMarketingTest.installation;
import static com.sydelia.farmersmarket.ui.VendorMarketingTest.market;
import static com.sydelia.farmersmarket.ui.VendorMarketingTest.pushedTo;
import static com.sydelia.farmersmarket.ui.VendorMarketingTest.vendor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.sydelia.farmersmarket.AppTestCase;
import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMManagerMarket;
import com.sydelia.farmersmarket.model.FMProduct;
import com.sydelia.farmersmarket.model.FMUser;
import com.sydelia.farmersmarket.model.USDAMarket;
import com.sydelia.farmersmarket.ui.manager.BFFManagerPromoteComposeActivity;
import com.sydelia.farmersmarket.ui.manager.BFFManagerVendorItemsFragment;
import com.sydelia.farmersmarket.ui.manager.BFFMarketManagerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MarketManagerTest extends AppTestCase {

    @Test
    public void managerPostsTheFirstMarketsNewArrivalsToItsFollowers() throws Exception {
        Map<String, USDAMarket> markets = new HashMap<>();
        Map<String, String> arrivals = new HashMap<>();
        // Each market gets a seller with one new arrival and one other product, and arrivals keeps
        // the line expected for each market: company, a colon, the title and a newline.
        for (String letter : Arrays.asList("A", "B")) {
            USDAMarket market = market("Managed " + letter + " ");
            FMUser seller = vendor("seller", true, market);
            FMProduct fresh = product(seller, true);
            product(seller, false);
            markets.put(market.getObjectId(), market);
            arrivals.put(market.getObjectId(), seller.getCompany() + ": " + fresh.getTitle() + "\n");
        }
        FMUser manager = signUp("manager");
        manager.setIsMarketAdmin(true);
        manager.save();
        for (USDAMarket market : markets.values()) {
            FMManagerMarket link = new FMManagerMarket();
            link.setManager(manager);
            link.setMarket(market);
            link.save();
        }

        BFFMarketManagerActivity screen = Robolectric.buildActivity(BFFMarketManagerActivity.class).setup().get();
        ListView marketList = screen.findViewById(R.id.market_list);
        idleUntilRows(marketList, 2);
        // The two markets can come back in either order, so they are compared as a set and the
        // test follows whichever comes first.
        USDAMarket first = ((FMManagerMarket) marketList.getAdapter().getItem(0)).getMarket();
        assertEquals(markets.keySet(), new HashSet<>(Arrays.asList(first.getObjectId(),
                ((FMManagerMarket) marketList.getAdapter().getItem(1)).getMarket().getObjectId())));
        BFFManagerVendorItemsFragment items = (BFFManagerVendorItemsFragment) screen.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ListView itemList = items.getListView();
        // The items pane follows the first market and must show only its single new arrival,
        // leaving out both the other product and the other market's arrival.
        idleUntilRows(itemList, 1);
        assertEquals(1, itemList.getAdapter().getCount());
        assertEquals(arrivals.get(first.getObjectId()), ((FMProduct) itemList.getAdapter().getItem(0)).getAuthor().getCompany()
                + ": " + ((FMProduct) itemList.getAdapter().getItem(0)).getTitle() + "\n");

        shadowOf(screen).clickMenuItem(R.id.action_post);
        Intent post = nextStartedActivity(screen);
        assertEquals(BFFManagerPromoteComposeActivity.class.getName(), post.getComponent().getClassName());
        // One installation subscribes to the first market's push channel and one to an unrelated
        // channel, so the send can be checked to reach only the follower.
        String follower = installation("\"channels\":[\"" + first.pushId() + "\"]");
        installation("\"channels\":[\"" + unique("other") + "\"]");

        BFFManagerPromoteComposeActivity compose = Robolectric.buildActivity(BFFManagerPromoteComposeActivity.class, post).setup().get();
        EditText content = compose.findViewById(R.id.content_text);
        // Compose opens prefilled with the market name, a newline and the arrivals text.
        assertEquals(first.getName() + "\n" + arrivals.get(first.getObjectId()), content.getText().toString());
        // Text made only of spaces and newlines counts as missing, so sending must show the
        // missing-info toast and leave the screen open.
        content.setText(" \n ");
        shadowOf(compose).clickMenuItem(R.id.action_send_push_notification);
        assertEquals(compose.getString(R.string.info_missing_label), latestToast());
        assertFalse(compose.isFinishing());

        String message = unique("Fresh this week at ") + "\n" + arrivals.get(first.getObjectId()).trim();
        content.setText(message);
        shadowOf(compose).clickMenuItem(R.id.action_send_push_notification);
        // A real message must reach exactly the follower installation, and the screen must close
        // once sending finishes.
        assertEquals(new HashSet<>(Arrays.asList(follower)), pushedTo(message));
        idleUntil("sent", compose::isFinishing);
    }

    @Test
    public void postWaitsForTheMarketThenTakesEveryLoadedPage() throws Exception {
        USDAMarket market = market("Paged ");
        FMUser seller = vendor("seller", true, market);
        Set<String> arrivals = new HashSet<>();
        for (int i = 0; i < 26; i++) {
            arrivals.add(seller.getCompany() + ": " + product(seller, true).getTitle());
        }
        manager(market);
        // A screen is built and torn down at once so that its lookups answer after it is gone;
        // this must cause no failure.
        Robolectric.buildActivity(BFFMarketManagerActivity.class).setup().pause().stop().destroy();
        idleFor(1000); // the lookups answer a screen already closed

        BFFMarketManagerActivity screen = Robolectric.buildActivity(BFFMarketManagerActivity.class).setup().get();
        // Post is tapped again and again while the lists load; compose must start only once the
        // market is known and must carry its name.
        idleUntil("compose opened", () -> {
            shadowOf(screen).clickMenuItem(R.id.action_post); // tapped while the lists load
            return shadowOf(screen).peekNextStartedActivity() != null;
        });
        assertEquals(market.getName(), nextStartedActivity(screen).getStringExtra(BFFManagerVendorItemsFragment.MARKET_NAME_IDENTIFIER));

        ListView itemList = ((BFFManagerVendorItemsFragment) screen.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView();
        idleUntilRows(itemList, 26); // a page of 25 and the next-page row
        // Clicking the next-page row loads the rest, after which row 25 holds the 26th product.
        itemList.getAdapter().getView(25, null, itemList).performClick();
        idleUntil("next page", () -> itemList.getAdapter().getItem(25) != null);
        shadowOf(screen).clickMenuItem(R.id.action_post);
        String posted = nextStartedActivity(screen).getStringExtra(BFFManagerVendorItemsFragment.VENDOR_ITEM_IDENTIFIER);
        // The posted text, split on newlines, must hold all 26 arrivals, so posting must take
        // products from every loaded page and not just the first 25.
        assertEquals(arrivals, new HashSet<>(Arrays.asList(posted.split("\n"))));
    }

    @Test
    public void postWithoutAManagedMarketOnlySaysThereIsNothingYet() throws Exception {
        // A manager with no linked markets.
        manager();
        BFFMarketManagerActivity screen = Robolectric.buildActivity(BFFMarketManagerActivity.class).setup().get();
        idleFor(1000); // the market lookup finds none
        // Earlier toasts are cleared so the check sees only the toast this tap shows, and no
        // compose screen may start.
        ShadowToast.reset();
        shadowOf(screen).clickMenuItem(R.id.action_post);
        assertEquals(screen.getString(R.string.empty_label), latestToast());
        assertNull(nextStartedActivity(screen));
    }

    @Test
    public void reusedNewArrivalRowShowsOnlyItsOwnPhotoOrLetter() throws Exception {
        USDAMarket market = market("Rows ");
        FMUser seller = vendor("seller", true, market);
        // Three new arrivals are set up: a plain one, one with a photo and one titled Fig, so a
        // reused row must switch between letter and photo and between letters. The plain titles
        // begin with Greens, which gives the expected letter G.
        FMProduct[] products = {product(seller, true), product(seller, true), product(seller, true)};
        products[1].setPhotoFile(photo());
        products[1].save();
        products[2].setTitle("Fig");
        products[2].save();
        manager(market);
        BFFMarketManagerActivity screen = Robolectric.buildActivity(BFFMarketManagerActivity.class).setup().get();
        ListView itemList = ((BFFManagerVendorItemsFragment) screen.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView();
        assertReusedRow(itemList, R.id.product_icon, "G", products);
    }

    /** A signed-in market manager of the given markets. */
    private static void manager(USDAMarket... markets) throws Exception {
        // When no markets are passed, the manager is signed up but linked to nothing, which is the
        // case the empty-post test needs.
        FMUser manager = signUp("manager");
        manager.setIsMarketAdmin(true);
        manager.save();
        for (USDAMarket market : markets) {
            FMManagerMarket link = new FMManagerMarket();
            link.setManager(manager);
            link.setMarket(market);
            link.save();
        }
    }

    /**
     * Saves a published product by the seller with a unique title starting with Greens; newArrival
     * decides whether the manager's list picks it up.
     */
    private static FMProduct product(FMUser seller, boolean newArrival) throws Exception {
        FMProduct product = new FMProduct();
        product.setTitle(unique("Greens "));
        product.setAuthor(seller);
        product.setIsPublished(true);
        product.setIsNewArrival(newArrival);
        product.save();
        return product;
    }
}
