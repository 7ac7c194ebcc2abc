/*
 * Hosts a ViewPager whose BFFScreenSlidePagerAdapter is built from the BUY_OR_LIST argument, so
 * this fragment must be created with arguments holding that int. The page fragments live in the
 * child fragment manager. The previous and next menu items move the pager by one page.
 */
package com.sydelia.farmersmarket.ui.user;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.sydelia.farmersmarket.R;

/**
 * The three guide pages, buying (BUY_OR_LIST 0) or selling (1), with previous and next in the
 * menu.
 */
public class BFFWhyListFragment extends Fragment {
    private ViewPager mPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is never called and the previous and next items
        // never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_screen_slide, container, false);
        mPager = (ViewPager) v.findViewById(R.id.pager);
        mPager.setAdapter(new BFFScreenSlidePagerAdapter(getChildFragmentManager(),
                getArguments().getInt(UserMainActivity.BUY_OR_LIST)));
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_screen_slide, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_previous:
                // At the first or last page the pager clamps the index, so further presses change
                // nothing.
                mPager.setCurrentItem(mPager.getCurrentItem() - 1);
                return true;
            case R.id.action_next:
                mPager.setCurrentItem(mPager.getCurrentItem() + 1);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
