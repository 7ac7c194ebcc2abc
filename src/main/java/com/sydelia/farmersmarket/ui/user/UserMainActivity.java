/*
 * Hosts the main screen, made of a navigation drawer and a content frame whose fragment changes
 * with the chosen drawer item. onCreate loads and fetches the current Parse user, picks the drawer
 * title array by user type, and builds the sectioned list and user footer in initDrawList. It then
 * wires an ActionBarDrawerToggle and shows the Discover fragment on a first start. Drawer clicks
 * turn the list row back into an item index and pass it to selectItem. selectItem swaps the
 * fragment and updates the title and checked row, or else opens another activity or shows a
 * message. selectedItemPosition is shared by click handling, updateList and saved state.
 */
package com.sydelia.farmersmarket.ui.user;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMUser;
import com.sydelia.farmersmarket.ui.featured.BFFFeaturedListFragment;
import com.sydelia.farmersmarket.ui.login.SignUpOrLogInActivity;
import com.sydelia.farmersmarket.ui.vendor.VendorIsMarketVendorFragment;
import com.sydelia.farmersmarket.ui.vendor.VendorMainMenuFragment;
import com.sydelia.farmersmarket.widget.BFFTypefacedTextView;
import com.makeramen.RoundedTransformationBuilder;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class UserMainActivity extends Activity {

    /**
     * These are indices into mUserOptionsTitles, not list rows. selectItem uses them both to
     * choose a fragment and to pick the title.
     */
    private static final int MENU_DISCOVER = 0;
    private static final int MENU_MARKETS = 1;
    private static final int MENU_NEIGHBORS = 2;
    private static final int MENU_HOW_IT_WORKS = 3;
    private static final int MENU_LIST_YOUR_PRODUCE = 4;
    private static final int MENU_WHY_LIST = 5;
    private static final int MENU_ABOUT_HELP = 6;
    private static final int MENU_SETTINGS = 7;
    private static final int MENU_HEADER_BUY = 0;


    /**
     * These values are put under BUY_OR_LIST in the arguments of BFFWhyListFragment, selecting the
     * buy or the list variant.
     */
    private static final int WHY_BUY = 0;
    private static final int WHY_LIST = 1;

	public static final String MARKET_NAME = "MARKET_NAME";
	public static final String IDENTIFIER = "ID_IDENTIFIER";
	public static final String BUY_OR_LIST = "BUY_OR_LIST";
    private DrawerLayout mDrawerLayout;
    private LinearLayout mContainerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mDrawerTitle;
    private String[] mUserOptionsTitles;
    /**
     * Holds the item index of the last selection, which onSaveInstanceState writes out and
     * onCreate reads back.
     */
    private int selectedItemPosition = 0;
    private FMUser currentUser;
    private CharSequence mTitle;

    private BFFTypefacedTextView nameTextView;
    private BFFTypefacedTextView emailTextView;
    private ParseImageView iconImage;

    BFFSimpleSectionedListAdapter mSectionedAdapter;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the position is saved. On recreation onCreate reads it back instead of calling
        // selectItem(MENU_DISCOVER), and the fragment manager restores the fragment already on screen.
        super.onSaveInstanceState(outState);
        // Save the current channel selection in case we need to recreate the
        // fragment
        outState.putInt(getString(R.string.saved_default_channel),
                selectedItemPosition);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_main_activity);
				
		currentUser = FMUser.currentUser();
		// A failed fetch only shows a toast; setup continues with the user object as it is.
		try {
			currentUser.fetchIfNeeded();
		} catch (ParseException e) {
			Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
		}
		mTitle = mDrawerTitle = getTitle();
        // The anonymous check comes first, so getIsVendor is only asked of signed-up users. Only
        // vendors get signed_drawer_action_array; all other users get drawer_action_array.
        if (ParseAnonymousUtils.isLinked(currentUser)) {
            mUserOptionsTitles = getResources().getStringArray(R.array.drawer_action_array);
        } else if (currentUser.getIsVendor()) {
            mUserOptionsTitles = getResources().getStringArray(R.array.signed_drawer_action_array);
        } else {
            mUserOptionsTitles = getResources().getStringArray(R.array.drawer_action_array);
        }
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
                Gravity.START);
        // The drawer panel is mContainerLayout, which holds the list and the user footer, so this
        // is the view opened and closed by the toggle callbacks and by selectItem.
        mContainerLayout = (LinearLayout) findViewById(R.id.container_layout);
        initDrawList();
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
        mDrawerLayout, /* DrawerLayout object */
        R.drawable.ic_drawer, /* nav drawer image to replace 'Up' caret */
        R.string.drawer_open, /* "open drawer" description for accessibility */
        R.string.drawer_close /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View view) {
                getActionBar().setTitle(mTitle);
                mDrawerLayout.closeDrawer(mContainerLayout);
                invalidateOptionsMenu(); // creates call to
                                         // onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                getActionBar().setTitle(mDrawerTitle);
                mDrawerLayout.openDrawer(mContainerLayout);
                invalidateOptionsMenu(); // creates call to
                                         // onPrepareOptionsMenu()
            }
        };

        // Without this listener the toggle's open and close callbacks never run, so the title
        // would not switch between mDrawerTitle and mTitle.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        if (savedInstanceState != null) {
            selectedItemPosition = savedInstanceState
                    .getInt(getString(R.string.saved_default_channel));
        } else {
            selectItem(MENU_DISCOVER);
        }

	}

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Clicks arrive as list rows, which include section header rows, so the row is
            // converted back to an item index matching the MENU_ constants before selectItem and
            // state saving use it.
            selectedItemPosition = mSectionedAdapter.sectionedPositionToPosition(position);
            selectItem(selectedItemPosition);
        }
    }


    private void initDrawList() {
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        RelativeLayout userFooterLayout = (RelativeLayout) findViewById(R.id.user_footer_view);

        userFooterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An anonymous user is sent to the sign-up or log-in screen; a signed-up user gets
                // the account fragment.
                if (ParseAnonymousUtils.isLinked(currentUser))
                    enableSignUpButton();
                else {
                    showUserDetail();
                }
            }
        });

        nameTextView = (BFFTypefacedTextView) userFooterLayout.findViewById(R.id.name_textView);
        emailTextView = (BFFTypefacedTextView) userFooterLayout.findViewById(R.id.email_textView);
        iconImage = (ParseImageView) userFooterLayout.findViewById(R.id.icon);
        if (ParseAnonymousUtils.isLinked(currentUser)) {
            nameTextView.setText(getString(R.string.action_sign_in_register));

        } else {
            if (ParseFacebookUtils.isLinked(currentUser))
                nameTextView.setText(currentUser.getName());
            else if (currentUser.getIsLinkedWeibo())
                nameTextView.setText(currentUser.getName());

            if (currentUser.getFriendlyName() != null && currentUser.getFriendlyName().length() > 4)
                nameTextView.setText(currentUser.getFriendlyName());
            else if (currentUser.getEmail() != null) {
                StringTokenizer tokens = new StringTokenizer(currentUser.getEmail(), "@");
                String userName = tokens.nextToken();
                nameTextView.setText(userName);
            }

            emailTextView.setText(getString(R.string.view_profile_text));
            if (currentUser.getPictureUrl() != null) {
                // The profile picture is loaded into the footer icon, resized to 50 by 50 pixels,
                // with a 50dp corner radius and no border width.
                Transformation transformation = new RoundedTransformationBuilder().borderColor(getResources().getColor(R.color.button_background_color)).borderWidthDp(0).cornerRadiusDp(50).oval(false).build();
                Picasso.with(iconImage.getContext()).load(currentUser.getPictureUrl()).resize(50, 50).transform(transformation).into(iconImage);
            }
        }

        if (mDrawerList != null) {

            ArrayAdapter<String> titlesAdapter = new ArrayAdapter<String>(this, R.layout.drawer_list_item, mUserOptionsTitles);
            List<BFFSimpleSectionedListAdapter.Section> sections =
                    new ArrayList<BFFSimpleSectionedListAdapter.Section>();

            // The section start indices 0, 4 and 6 equal MENU_DISCOVER, MENU_LIST_YOUR_PRODUCE and
            // MENU_ABOUT_HELP, so the buy, sell and about headings sit over those groups of items.
            sections.add(new BFFSimpleSectionedListAdapter.Section(0, getString(R.string.buy_text)));

            sections.add(new BFFSimpleSectionedListAdapter.Section(4, getString(R.string.sell_text)));

            sections.add(new BFFSimpleSectionedListAdapter.Section(6, getString(R.string.about_text)));

            // This array only gives toArray its element type; it is sized to the list so toArray
            // can fill it directly.
            BFFSimpleSectionedListAdapter.Section[] dummy = new BFFSimpleSectionedListAdapter.Section[sections.size()];

            mSectionedAdapter = new BFFSimpleSectionedListAdapter(this, R.layout.menu_section_textview, titlesAdapter);
            mSectionedAdapter.setSections(sections.toArray(dummy));

            mDrawerList.setAdapter(mSectionedAdapter);
            // Set the list's click listener
            mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        }
    }


	

    /**
     * Opens the sign-up or log-in screen, sliding in from the right to match the reverse slide
     * played in onBackPressed.
     */
    private void enableSignUpButton() {
        Intent i = new Intent(this, SignUpOrLogInActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The user is fetched again on each resume, so details changed on another screen can be
        // picked up; a failure only shows a toast.
        if (currentUser != null) {
            try {
                currentUser.fetchIfNeeded();
            } catch (ParseException e) {
                Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.user_main_activity_menu_list, menu);
		return super.onCreateOptionsMenu(menu);
	}

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // The toggle gets the first chance at the item so the home icon opens and closes the
        // drawer; anything it does not consume falls to the default handling.
        return mDrawerToggle.onOptionsItemSelected(item)||super.onOptionsItemSelected(item);
    }

    /**
     * The fragment stays null in two cases: Neighbors, which starts an activity, and List Your
     * Produce for an anonymous user, which only shows a toast. In those cases the content, title,
     * checked row and drawer are all left unchanged.
     */
    private void selectItem(int position) {
        Fragment fragment = null;

        switch (position) {

            case MENU_DISCOVER:

                fragment = new BFFFeaturedListFragment();
                break;

            case MENU_MARKETS:
                fragment = new UserMarketListFragment();
                break;
            case MENU_NEIGHBORS:

                showNeighbors();
                break;

            case MENU_HOW_IT_WORKS:
                fragment = new BFFWhyListFragment();
                Bundle args = new Bundle();


                args.putInt(BUY_OR_LIST, WHY_BUY);
                //displays "Why I BUY"
                fragment.setArguments(args);
                break;
            // A signed-up vendor gets the vendor main menu; any other signed-up user gets the
            // fragment for becoming a market vendor.
            case MENU_LIST_YOUR_PRODUCE:
                // if user has signed up

                if (ParseAnonymousUtils.isLinked(currentUser)) {
                    Toast.makeText(this, getString(R.string.please_signup_or_login), Toast.LENGTH_LONG).show();
                } else {
                    if (currentUser.getIsVendor())
                        fragment = new VendorMainMenuFragment();
                    else
                        fragment = new VendorIsMarketVendorFragment();
                }
                break;

            case MENU_WHY_LIST:
                fragment = new BFFWhyListFragment();
                Bundle extra = new Bundle();
                extra.putInt(BUY_OR_LIST, WHY_LIST);
                fragment.setArguments(extra);
                break;

            case MENU_ABOUT_HELP:

                fragment = new UserAboutFragment();
                break;

            case MENU_SETTINGS:
                fragment = new UserAccountFragment();
                break;

            default:
                break;
        }

        if (fragment != null) {
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, fragment)
                    .commit();

            // update selected item and title, then close the drawer
            mDrawerList.setItemChecked(mSectionedAdapter.positionToSectionedPosition(position), true);
            // The title comes from the same array the drawer shows, indexed by item index rather
            // than list row.
            setTitle(mUserOptionsTitles[position]);
            mDrawerLayout.closeDrawer(mContainerLayout);
        }
    }

    /**
     * The title is stored in mTitle so that onDrawerClosed can restore it after the drawer title
     * has been shown.
     */
    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
        getActionBar().setTitle(mTitle);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        mDrawerToggle.onConfigurationChanged(newConfig);
    }


    /**
     * Sets both the remembered position and the shown fragment to the market list.
     */
    private void updateList() {
        selectedItemPosition = MENU_MARKETS;
        selectItem(selectedItemPosition);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the reverse of the slide used when another screen was opened from here.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }


    private void showNeighbors() {
        Intent i;
        // The country comes from the resource configuration's locale and is compared without
        // regard to case. For example, a zh_CN locale gives "CN" and opens the no-map neighbors
        // screen; any other country opens the map version.
        String isoCountryCode = getResources().getConfiguration().locale.getCountry();
        if (isoCountryCode.equalsIgnoreCase("cn")) {
            i = new Intent(this, UserNeighborsNoMapMainActivity.class);
        } else {
            i = new Intent(this, UserNeighborsMainActivity.class);
        }
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void showUserDetail() {
        Fragment fragment = new UserAccountFragment();

        if (fragment != null) {
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, fragment, null)
                    .commit();


            // The title uses a friendly name longer than 3 characters, otherwise the email. For
            // example, a 4-character friendly name becomes this title, while the footer built in
            // initDrawList shows the email's local part instead.
            setTitle((currentUser.getFriendlyName() != null && currentUser.getFriendlyName().length() > 3) ? currentUser.getFriendlyName() : currentUser.getEmail());
            // update title, then close the drawer
            mDrawerLayout.closeDrawer(mContainerLayout);
        }
    }

}
