/*
 * Serves the guide pages to a view pager: always three pages, each a new page fragment built for
 * its position and for the buy-or-sell mode fixed when the adapter is made.
 */
package com.sydelia.farmersmarket.ui.user;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;

public class BFFScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

    private int mWhat = 0;
    public BFFScreenSlidePagerAdapter(FragmentManager fm, int what) {
        super(fm);
        mWhat = what;
    }

    @Override
    public Fragment getItem(int position) {
        return BFFScreenSlidePageFragment.create(position, mWhat);
    }

    @Override
    public int getCount() {
        return NUM_PAGES;
    }

    private static final int NUM_PAGES = 3;
}
