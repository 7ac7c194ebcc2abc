package com.sydelia.farmersmarket.ui;

import static com.sydelia.farmersmarket.ui.VendorMarketingTest.installation;
import static com.sydelia.farmersmarket.ui.VendorMarketingTest.market;
import static com.sydelia.farmersmarket.ui.VendorMarketingTest.pushedTo;
import static com.sydelia.farmersmarket.ui.VendorMarketingTest.vendor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class MarketManagerTest extends AppTestCase {

    @Test
    public void managerPostsTheFirstMarketsNewArrivalsToItsFollowers() throws Exception {
        Map<String, USDAMarket> markets = new HashMap<>();
        Map<String, String> arrivals = new HashMap<>();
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
        USDAMarket first = ((FMManagerMarket) marketList.getAdapter().getItem(0)).getMarket();
        assertEquals(markets.keySet(), new HashSet<>(Arrays.asList(first.getObjectId(),
                ((FMManagerMarket) marketList.getAdapter().getItem(1)).getMarket().getObjectId())));
        BFFManagerVendorItemsFragment items = (BFFManagerVendorItemsFragment) screen.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ListView itemList = items.getListView();
        idleUntilRows(itemList, 1);
        assertEquals(1, itemList.getAdapter().getCount());
        assertEquals(arrivals.get(first.getObjectId()), ((FMProduct) itemList.getAdapter().getItem(0)).getAuthor().getCompany()
                + ": " + ((FMProduct) itemList.getAdapter().getItem(0)).getTitle() + "\n");

        shadowOf(screen).clickMenuItem(R.id.action_post);
        Intent post = nextStartedActivity(screen);
        assertEquals(BFFManagerPromoteComposeActivity.class.getName(), post.getComponent().getClassName());
        String follower = installation("\"channels\":[\"" + first.pushId() + "\"]");
        installation("\"channels\":[\"" + unique("other") + "\"]");

        BFFManagerPromoteComposeActivity compose = Robolectric.buildActivity(BFFManagerPromoteComposeActivity.class, post).setup().get();
        EditText content = compose.findViewById(R.id.content_text);
        assertEquals(first.getName() + "\n" + arrivals.get(first.getObjectId()), content.getText().toString());
        content.setText(" \n ");
        shadowOf(compose).clickMenuItem(R.id.action_send_push_notification);
        assertEquals(compose.getString(R.string.info_missing_label), latestToast());
        assertFalse(compose.isFinishing());

        String message = unique("Fresh this week at ") + "\n" + arrivals.get(first.getObjectId()).trim();
        content.setText(message);
        shadowOf(compose).clickMenuItem(R.id.action_send_push_notification);
        assertEquals(new HashSet<>(Arrays.asList(follower)), pushedTo(message));
        idleUntil("sent", compose::isFinishing);
    }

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
