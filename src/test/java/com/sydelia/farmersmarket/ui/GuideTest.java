/*
 * Robolectric tests that drive the user main screen's side drawer and check what each guide entry
 * opens. They cover the paged buy and sell guides with their texts and seeded images, the about
 * list and the intents its rows start, and the neighbours screens that list and map nearby sellers
 * by distance and type. Each test builds activities and taps drawer rows, menu items or buttons,
 * then idles the looper until the awaited view state appears before asserting. Private helpers
 * find guide pages, read adapter rows and map markers, and seed published, approved sellers at set
 * distances.
 */
package com.sydelia.farmersmarket.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.sydelia.farmersmarket.AppTestCase;
import com.sydelia.farmersmarket.FarmersMarketApplication;
import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMAccess;
import com.sydelia.farmersmarket.model.FMAsset;
import com.sydelia.farmersmarket.model.FMUser;
import com.sydelia.farmersmarket.ui.login.SignUpOrLogInActivity;
import com.sydelia.farmersmarket.ui.user.BFFScreenSlidePageFragment;
import com.sydelia.farmersmarket.ui.user.BFFWhyListFragment;
import com.sydelia.farmersmarket.ui.user.SellerTypeFilterListActivity;
import com.sydelia.farmersmarket.ui.user.UserMainActivity;
import com.sydelia.farmersmarket.ui.user.UserNeighborsMainActivity;
import com.sydelia.farmersmarket.ui.user.UserNeighborsNoMapMainActivity;
import com.sydelia.farmersmarket.ui.user.UserProductListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

public class GuideTest extends AppTestCase {
    // drawer positions with the section headers Buy (0), Sell (5) and About (8)
    private static final int NEIGHBORS = 3, HOW_IT_WORKS = 4, WHY_LIST = 7, ABOUT = 9;

    @Test
    public void howItWorksAndWhyListPageThroughTheGuide() throws Exception {
        // pages take the six assets start.sh seeds (widths 60..65 tell them apart): buy pages 0..2, sell pages 3..5
        List<FMAsset> assets = ParseQuery.getQuery(FMAsset.class).orderByAscending("createdAt").setLimit(6).find();
        // setup() creates, starts and resumes the activity, so the drawer can be tapped straight
        // away.
        UserMainActivity main = Robolectric.buildActivity(UserMainActivity.class).setup().get();

        // The how-it-works entry shows the buy guide, whose page 0 must carry the first buy title
        // and subtitle and the oldest seeded image.
        BFFWhyListFragment guide = open(main, HOW_IT_WORKS);
        assertPage(guide, 0, R.string.why_buy_local_title_1, R.string.why_buy_local_subtitle_1, assets.get(0));
        // The sign-up button sits on page 0 and must be visible; clicking it has to start the
        // sign-up or log-in screen.
        View signUp = page(guide, 0).findViewById(R.id.userButton);
        assertEquals(View.VISIBLE, signUp.getVisibility());
        signUp.performClick();
        assertEquals(SignUpOrLogInActivity.class.getName(), nextStartedActivity(main).getComponent().getClassName());
        // The next and previous menu items each move the pager one page, so going forward to page
        // 2 and back to page 1 checks that text and image stay in step in both directions.
        shadowOf(main).clickMenuItem(R.id.action_next);
        assertPage(guide, 1, R.string.why_buy_local_title_2, R.string.why_buy_local_subtitle_2, assets.get(1));
        shadowOf(main).clickMenuItem(R.id.action_next);
        assertPage(guide, 2, R.string.why_buy_local_title_3, R.string.why_buy_local_subtitle_3, assets.get(2));
        shadowOf(main).clickMenuItem(R.id.action_previous);
        assertPage(guide, 1, R.string.why_buy_local_title_2, R.string.why_buy_local_subtitle_2, assets.get(1));

        // a fresh start: pages still loading must not be torn down (their callbacks need the activity)
        UserMainActivity again = Robolectric.buildActivity(UserMainActivity.class).setup().get();
        // A second activity that opens the why-list entry directly shows the sell guide, whose
        // pages use the fourth and fifth seeded images.
        guide = open(again, WHY_LIST);
        assertPage(guide, 0, R.string.why_sell_local_title_1, R.string.why_sell_local_subtitle_1, assets.get(3));
        shadowOf(again).clickMenuItem(R.id.action_next);
        assertPage(guide, 1, R.string.why_sell_local_title_2, R.string.why_sell_local_subtitle_2, assets.get(4));
    }

    @Test
    public void aGuidePageLeftWhileItLoadsIsDropped() throws Exception {
        UserMainActivity main = Robolectric.buildActivity(UserMainActivity.class).setup().get();
        BFFWhyListFragment guide = open(main, HOW_IT_WORKS);
        // This waits only for page 0's title text, not for any image, so the loads for
        // neighbouring pages can still be running when the pager moves.
        idleUntil("page 0", () -> page(guide, 0) != null && ((TextView) page(guide, 0).findViewById(R.id.text_guide)).length() > 0);
        // page 2 starts loading and is torn down again before its assets answer
        shadowOf(main).clickMenuItem(R.id.action_next);
        shadowOf(main).clickMenuItem(R.id.action_previous);
        // Three seconds of looper time let any late answers for the abandoned page arrive; the
        // pager must still sit on page 0, so those answers must neither fail nor move it.
        idleFor(3000);
        assertEquals(0, ((ViewPager) guide.getView().findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void aboutRowsStartMailShareAndTerms() throws Exception {
        UserMainActivity main = Robolectric.buildActivity(UserMainActivity.class).setup().get();
        // Drawer position 9 opens the about list, and the fragment is awaited by type because it
        // appears in the content frame only after the looper runs.
        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(ABOUT);
        idleUntil("about", () -> main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof android.app.ListFragment);
        ListView list = main.getFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(android.R.id.list);
        // The three rows must show the about_help_array strings in order, because the clicks below
        // expect mail, share and terms at rows 0, 1 and 2.
        idleUntilRows(list, 3);
        assertEquals(Arrays.asList(main.getResources().getStringArray(R.array.about_help_array)), Arrays.asList(
                rowText(list, 0), rowText(list, 1), rowText(list, 2)));

        // Row 0 must start a SENDTO intent with a mailto address and the app's subject text.
        shadowOf(list).performItemClick(0);
        Intent mail = nextStartedActivity(main);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(main.getString(R.string.subject_text), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // The share text expected below includes the store link from the config helper, so the
        // click waits until that link has loaded.
        idleUntil("config", () -> FarmersMarketApplication.getConfigHelper().getPlayStoreLink() != null);
        shadowOf(list).performItemClick(1);
        Intent share = nextStartedActivity(main);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(main.getString(R.string.share_text) + " https://play.google.com/store/apps/details?id=com.sydelia.farmersmarket",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Row 2 must open the terms page as a VIEW intent with an https address.
        shadowOf(list).performItemClick(2);
        Intent terms = nextStartedActivity(main);
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("https", terms.getData().getScheme());
    }

    @Test
    public void neighboursWithinTheChosenDistanceOnTheMapOrTheList() throws Exception {
        // Near sits 500 feet and beyond sits 2000 feet north of the default location, so the
        // 1000-feet radius must list only near and the 4000-feet radius must list both.
        FMUser near = seller("Near ", 500, "Honey");
        FMUser beyond = seller("Beyond ", 2000, "Eggs");
        ParseUser.logOut(); // a visitor again
        UserMainActivity main = Robolectric.buildActivity(UserMainActivity.class).setup().get();
        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(NEIGHBORS);
        // In the default locale the neighbours entry starts the map screen, which is then built
        // from that same intent.
        Intent start = nextStartedActivity(main);
        assertEquals(UserNeighborsMainActivity.class.getName(), start.getComponent().getClassName());

        UserNeighborsMainActivity map = Robolectric.buildActivity(UserNeighborsMainActivity.class, start).setup().get();
        ((RadioButton) map.findViewById(R.id.feet1000Button)).performClick();
        // Beyond's absence is checked only after near has appeared, so the check sees a finished
        // query rather than a list that is still empty.
        idleUntil("near seller", () -> sellers(map).contains(near.getObjectId()));
        assertFalse(sellers(map).contains(beyond.getObjectId()));
        ((RadioButton) map.findViewById(R.id.feet4000Button)).performClick();
        idleUntil("beyond seller", () -> sellers(map).contains(beyond.getObjectId()));
        // Markers are matched by the sellers' company names, which are the titles the map shows
        // for them.
        idleUntil("markers", () -> markers(map).containsAll(Arrays.asList(near.getCompany(), beyond.getCompany())));

        // the distance survives a restart; the type filter keeps one type
        UserNeighborsMainActivity again = Robolectric.buildActivity(UserNeighborsMainActivity.class, start).setup().get();
        // A new activity built from the same intent must come up with 4000 feet still checked and
        // must list both sellers within that radius.
        assertTrue(((RadioButton) again.findViewById(R.id.feet4000Button)).isChecked());
        idleUntil("both sellers", () -> sellers(again).containsAll(Arrays.asList(near.getObjectId(), beyond.getObjectId())));
        shadowOf(again).clickMenuItem(R.id.action_filter);
        Intent filter = nextStartedActivity(again);
        assertEquals(SellerTypeFilterListActivity.class.getName(), filter.getComponent().getClassName());
        // The filter screen receives the current type, which is "All" before any choice is made.
        assertEquals("All", filter.getStringExtra(again.getString(R.string.filter_type_identifier)));
        // Returning Eggs as the chosen type must leave only beyond, the one Eggs seller, in both
        // the list and the markers.
        shadowOf(again).receiveResult(filter, Activity.RESULT_OK,
                new Intent().putExtra(again.getString(R.string.filter_type_identifier), "Eggs"));
        idleUntil("eggs seller", () -> sellers(again).contains(beyond.getObjectId()));
        assertFalse(sellers(again).contains(near.getObjectId()));
        idleUntil("eggs marker", () -> !markers(again).contains(near.getCompany()));
        ViewGroup mapView = (ViewGroup) again.getFragmentManager().findFragmentById(R.id.map).getView();
        // Each marker view's child position matches its index in markers(), so this clicks
        // beyond's marker, which must open its product list with beyond's object id.
        mapView.getChildAt(markers(again).indexOf(beyond.getCompany())).performClick();
        Intent shop = nextStartedActivity(again);
        assertEquals(UserProductListActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals(beyond.getObjectId(), shop.getStringExtra("ID_IDENTIFIER"));

        // in China there is no map: the list screen
        Locale locale = Locale.getDefault();
        try {
            // Setting the zh-rCN qualifiers changes the default locale, and the finally block
            // restores it so later tests run as before; in this locale the neighbours entry must
            // start the list-only screen.
            RuntimeEnvironment.setQualifiers("zh-rCN");
            UserMainActivity cn = Robolectric.buildActivity(UserMainActivity.class).setup().get();
            shadowOf((ListView) cn.findViewById(R.id.left_drawer)).performItemClick(NEIGHBORS);
            start = nextStartedActivity(cn);
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(UserNeighborsNoMapMainActivity.class.getName(), start.getComponent().getClassName());
        UserNeighborsNoMapMainActivity list = Robolectric.buildActivity(UserNeighborsNoMapMainActivity.class, start).setup().get();
        // The click position comes from sellers(), so it lands on near's row, which must pass
        // near's object id to the next screen.
        idleUntil("near seller", () -> sellers(list).contains(near.getObjectId()));
        ListView vendors = list.findViewById(R.id.vendorsView);
        idleUntilRows(vendors, 1);
        shadowOf(vendors).performItemClick(sellers(list).indexOf(near.getObjectId()));
        assertEquals(near.getObjectId(), nextStartedActivity(list).getStringExtra("ID_IDENTIFIER"));
    }

    /**
     * Taps a drawer row, waits until the content frame holds a guide fragment and returns it; both
     * guide entries use the BFFWhyListFragment type.
     */
    private static BFFWhyListFragment open(UserMainActivity main, int drawerPosition) {
        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(drawerPosition);
        idleUntil("guide", () -> main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof BFFWhyListFragment);
        return (BFFWhyListFragment) main.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Searches the guide's child fragments for the page with that number that has a view, casting
     * each child to the page type. It returns null while the pager has not yet created that page
     * or has destroyed it, and callers treat null as not ready.
     */
    private static View page(BFFWhyListFragment guide, int number) {
        for (Fragment f : guide.getChildFragmentManager().getFragments()) {
            if (((BFFScreenSlidePageFragment) f).getPageNumber() == number && f.getView() != null) return f.getView();
        }
        return null;
    }

    /**
     * Waits until the pager shows the page and its title text and background image are set. It
     * then checks the title in upper case and the subtitle, and checks that the bitmap width
     * equals the asset's image width as decoded by ImageIO, which ties the page to that asset.
     */
    private static void assertPage(BFFWhyListFragment guide, int number, int title, int subtitle, FMAsset asset) throws Exception {
        ViewPager pager = guide.getView().findViewById(R.id.pager);
        idleUntil("page " + number, () -> {
            // Picasso hands its images over in batches, 200 ms apart on the looper clock: advance it
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return pager.getCurrentItem() == number && page(guide, number) != null
                    && ((TextView) page(guide, number).findViewById(R.id.text_guide)).length() > 0
                    && ((ImageView) page(guide, number).findViewById(R.id.background_imageview)).getDrawable() != null;
        });
        View page = page(guide, number);
        assertEquals(guide.getString(title).toUpperCase(), ((TextView) page.findViewById(R.id.text_guide)).getText().toString());
        assertEquals(guide.getString(subtitle), ((TextView) page.findViewById(R.id.text_subtitle_guide)).getText().toString());
        int width = ImageIO.read(new ByteArrayInputStream(asset.getParseFile("image").getData())).getWidth();
        ImageView image = page.findViewById(R.id.background_imageview);
        assertEquals(width, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    /**
     * Builds the row view straight from the adapter with no view to reuse, so the text can be read
     * even for rows that are not laid out on screen.
     */
    private static String rowText(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.item_title_textview)).getText().toString();
    }

    /** A published, approved seller of one type, the given feet north of the default location. */
    private static FMUser seller(String name, int feetNorth, String type) throws Exception {
        // Signs up a new seller account; the unique company name lets lists and markers tell the
        // test sellers apart.
        FMUser seller = signUp("seller");
        seller.setCompany(unique(name));
        seller.setIsPublished(true);
        seller.setTypes(new ArrayList<>(Arrays.asList(type)));
        // Dividing by 364000.0 turns the feet into degrees of latitude: 500 feet adds about
        // 0.00137 degrees and 2000 feet about 0.0055, with the longitude unchanged.
        seller.setLocation(new ParseGeoPoint(FarmersMarketApplication.DEFAULT_LATITUDE + feetNorth / 364000.0,
                FarmersMarketApplication.DEFAULT_LONGITUDE));
        seller.save();
        // The seller is saved first so the approved access record can point at it; the neighbour
        // lists hold these access records, which is what sellers() reads.
        FMAccess access = new FMAccess();
        access.setSeller(seller);
        access.setIsApproved(true);
        access.save();
        return seller;
    }

    /**
     * Reads the seller object ids from the vendors list adapter in row order. A null item adds
     * null so that indices stay aligned with rows, and a missing adapter gives an empty list.
     */
    private static List<String> sellers(Activity screen) {
        ListView list = screen.findViewById(R.id.vendorsView);
        List<String> ids = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            FMAccess access = (FMAccess) list.getAdapter().getItem(i);
            ids.add(access == null ? null : access.getSeller().getObjectId());
        }
        return ids;
    }

    /**
     * Reads each child of the map fragment's view as a TextView and returns its text, giving one
     * marker title per child in child order.
     */
    private static List<String> markers(Activity screen) {
        ViewGroup map = (ViewGroup) ((MapFragment) screen.getFragmentManager().findFragmentById(R.id.map)).getView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < map.getChildCount(); i++) titles.add(((TextView) map.getChildAt(i)).getText().toString());
        return titles;
    }
}
