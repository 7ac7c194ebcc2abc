/*
 * Starts the launcher activity under Robolectric and prints its action bar title, its drawer rows,
 * its footer text and the names in the Discover list to standard output. It is for a person to
 * read and asserts nothing.
 */
package com.sydelia.farmersmarket;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sydelia.farmersmarket.model.BFFFeatured;
import com.sydelia.farmersmarket.ui.featured.BFFFeaturedListFragment;
import com.sydelia.farmersmarket.ui.user.UserMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Not part of the test suite: README's start command runs it to launch UserMainActivity, the
 * launcher, and print what its first screen shows.
 */
public class LaunchApp extends AppTestCase {

    @Test
    public void launch() {
        UserMainActivity main = Robolectric.buildActivity(UserMainActivity.class).setup().get();
        // The wait is a fixed three seconds with no condition, so Discover rows that arrive later
        // than that are not printed.
        idleFor(3000);
        System.out.println("Title: " + main.getActionBar().getTitle());
        ListView drawer = main.findViewById(R.id.left_drawer);
        ListAdapter rows = drawer.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            CharSequence text = ((TextView) rows.getView(i, null, drawer)).getText();
            // Enabled rows are indented and disabled rows are bracketed, so the printout tells the
            // two apart.
            System.out.println(rows.isEnabled(i) ? "    " + text : "[" + text + "]");
        }
        System.out.println("Footer: " + ((TextView) main.findViewById(R.id.name_textView)).getText());
        ListView discover = ((BFFFeaturedListFragment) main.getFragmentManager().findFragmentById(R.id.content_frame)).getListView();
        System.out.println("Discover: " + discover.getAdapter().getCount() + " rows");
        for (int i = 0; i < discover.getAdapter().getCount(); i++) {
            Object item = discover.getAdapter().getItem(i);
            if (item instanceof BFFFeatured) {
                BFFFeatured featured = (BFFFeatured) item;
                // A featured row with a market is printed by the market's name; otherwise it is
                // printed by its vendor's company.
                System.out.println("    " + (featured.getMarket() != null ? featured.getMarket().getName() : featured.getVendor().getCompany()));
            }
        }
    }
}
