/*
 * Shows one page of a three-page guide about buying or selling local. create passes the page
 * number and a buy-or-sell flag as fragment arguments, and onCreate reads them back. onCreateView
 * inflates the page and, for an anonymous user, shows a button to the sign-up or log-in screen.
 * onActivityCreated then fetches the guide assets and fills in the background picture, title and
 * subtitle for that page, using the views that onCreateView kept in fields for this asynchronous
 * callback.
 */
package com.sydelia.farmersmarket.ui.user;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMAsset;
import com.sydelia.farmersmarket.model.FMUser;
import com.sydelia.farmersmarket.ui.login.SignUpOrLogInActivity;
import com.sydelia.farmersmarket.widget.BFFTypefacedTextView;
import com.parse.FindCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseQuery;
import com.squareup.picasso.Picasso;

import java.util.List;

public class BFFScreenSlidePageFragment extends Fragment {
    public static final String ARG_PAGE = "page";
    private int mPageNumber;
    /**
     * 0 selects the buying texts and assets, and any other value selects selling.
     */
    private int mWhat;
    private ParseImageView backgroundImageView;
    private BFFTypefacedTextView textV, subV;
    /**
     * The page and mode go in a Bundle rather than constructor parameters, so the system can
     * rebuild the fragment with the same values through the empty constructor.
     */
    public static BFFScreenSlidePageFragment create(int pageNumber, int what) {
        BFFScreenSlidePageFragment fragment = new BFFScreenSlidePageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        args.putInt("BUY_OR_LIST", what);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates the fragment through this public no-argument constructor, so the
     * page and mode come only from the arguments.
     */
    public BFFScreenSlidePageFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPageNumber = getArguments().getInt(ARG_PAGE);
        mWhat = getArguments().getInt("BUY_OR_LIST");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.screen_slide_page_guide, container, false);

        // The button appears only for an anonymous Parse user and invites them to sign up or log
        // in.
        if (ParseAnonymousUtils.isLinked(FMUser.currentUser())) {
            Button userButton = (Button) rootView.findViewById(R.id.userButton);
            userButton.setVisibility(View.VISIBLE);
            userButton.setClickable(false);
            // Setting a click listener makes the view clickable again, so the button still opens
            // the sign-up or log-in screen when tapped.
            userButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), SignUpOrLogInActivity.class);
                    startActivity(i);
                }
            });
        }
        textV = (BFFTypefacedTextView) rootView.findViewById(R.id.text_guide);
        subV = (BFFTypefacedTextView) rootView.findViewById(R.id.text_subtitle_guide);
        backgroundImageView = (ParseImageView) rootView.findViewById(R.id.background_imageview);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ParseQuery<FMAsset> query = FMAsset.getQuery();
        query.findInBackground(new FindCallback<FMAsset>() {
            @Override
            public void done(List<FMAsset> objects, ParseException e) {
                // The pager may have dropped this page while the assets loaded.
                if (!isAdded()) return;
                if (e == null) {
                    String guideText = "";
                    String subGuideText = "";
                    // Assets are picked by list position: buying pages use the asset at the page
                    // number, and selling pages use the one three places further on. Selling page
                    // 2 reads index 5, so the list needs six entries for every selling page to
                    // load.
                    FMAsset asset = objects.get(mPageNumber);
                    // Each case applies the same asset rule and differs only in which title and
                    // subtitle strings it loads. A page number above 2 keeps the first asset
                    // picked and leaves both texts empty.
                    switch (mPageNumber) {
                        case 0: {
                            if (mWhat == 0){
                                //Buying
                                asset = objects.get(mPageNumber);
                                guideText = getString(R.string.why_buy_local_title_1);
                                subGuideText = getString(R.string.why_buy_local_subtitle_1);
                            } else {
                                asset = objects.get(mPageNumber+3);
                                guideText = getString(R.string.why_sell_local_title_1);
                                subGuideText = getString(R.string.why_sell_local_subtitle_1);
                            }
                            break;
                        }

                        case 1:{
                            if (mWhat == 0){
                                //Buying
                                asset = objects.get(mPageNumber);
                                guideText = getString(R.string.why_buy_local_title_2);
                                subGuideText = getString(R.string.why_buy_local_subtitle_2);
                            } else {
                                asset = objects.get(mPageNumber+3);
                                guideText = getString(R.string.why_sell_local_title_2);
                                subGuideText = getString(R.string.why_sell_local_subtitle_2);
                            }
                            break;
                        }

                        case 2:{
                            if (mWhat == 0){
                                //Buying
                                asset = objects.get(mPageNumber);
                                guideText = getString(R.string.why_buy_local_title_3);
                                subGuideText = getString(R.string.why_buy_local_subtitle_3);
                            } else {
                                asset = objects.get(mPageNumber+3);
                                guideText = getString(R.string.why_sell_local_title_3);
                                subGuideText = getString(R.string.why_sell_local_subtitle_3);
                            }
                            break;
                        }
                    }
                    ParseFile file = asset.getParseFile("image");
                    // Picasso loads the background from the file's URL only when the file has one;
                    // otherwise the image view keeps what the layout gave it.
                    if (file.getUrl() != null) {
                        Picasso.with(backgroundImageView.getContext())
                                .load(file.getUrl())
                                .into(backgroundImageView);
                    }
                    // The title is shown in upper case, while the subtitle keeps its case.
                    textV.setText(guideText.toUpperCase());
                    subV.setText(subGuideText);
                }
            }
        });
    }
    /**
     * Gives the position this page was created for.
     */
    public int getPageNumber() {
        return mPageNumber;
    }
}
