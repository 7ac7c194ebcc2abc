package com.sydelia.farmersmarket.ui.manager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMManagerMarket;
import com.sydelia.farmersmarket.model.FMProduct;
import com.sydelia.farmersmarket.model.FMUser;
import com.sydelia.farmersmarket.model.USDAMarket;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the products of all vendors in the current manager's market and lets the manager compose a
 * promotion from them.
 */
public class BFFManagerVendorItemsFragment extends ListFragment {
    private List<FMProduct> mProducts;
    private BFFManagerVendorItemAdapter productsAdapter;
    private USDAMarket mMarket;

    public static String VENDOR_ITEM_IDENTIFIER = "VENDOR_ITEM_IDENTIFIER";
    public static String MARKET_NAME_IDENTIFIER = "MARKET_NAME_IDENTIFIER";

    public BFFManagerVendorItemsFragment(){
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Two lookups are chained: the manager's market first, then that market's vendor users.
        // The product adapter needs the vendor list, so it is built inside the second callback.
        ParseQuery<FMManagerMarket> query = FMManagerMarket.queryForManager(FMUser.currentUser());
        //Note that we are using getFirstInBackground here instead of findInBackground
        query.getFirstInBackground(new GetCallback<FMManagerMarket>() {
            @Override
            public void done(FMManagerMarket fmManagerMarket, ParseException e) {
                if (!isAdded()) {
                    return;
                }
                // Only the first market found for the manager is used. If this lookup fails or
                // finds none, nothing is listed, mMarket stays null and a message says so. A cache
                // miss is no failure: the network's answer follows it.
                if (e == null) {
                    mMarket = fmManagerMarket.getMarket();
                    ParseQuery<ParseUser> vendorQuery = FMUser.getQueryForMarket(mMarket);
                    vendorQuery.findInBackground(new FindCallback<ParseUser>() {
                        @Override
                        public void done(List<ParseUser> objects, ParseException e) {
                            if (!isAdded()) {
                                return;
                            }
                            if(e==null) {
                                productsAdapter = new BFFManagerVendorItemAdapter(getActivity().getApplicationContext(), objects);
                                productsAdapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<FMProduct>() {
                                    @Override
                                    public void onLoading() {

                                    }

                                    @Override
                                    public void onLoaded(List<FMProduct> objects, Exception e) {
                                        if(e==null) {
                                            // Only a successful load replaces mProducts, with the
                                            // products of every page loaded so far, and
                                            // itemsDescription reads this list.
                                            mProducts = new ArrayList<FMProduct>();
                                            for (int j = 0; j < productsAdapter.getCount(); j++) {
                                                if (productsAdapter.getItem(j) != null) {
                                                    mProducts.add(productsAdapter.getItem(j));
                                                }
                                            }
                                        }
                                    }
                                });
                                setListAdapter(productsAdapter);
                                // Autoload and pagination are turned on after the adapter is
                                // attached to the list.
                                productsAdapter.setAutoload(true);
                                productsAdapter.setPaginationEnabled(true);
                            } else {
                                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.empty_label), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } else if (e.getCode() != ParseException.CACHE_MISS) {
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.empty_label), Toast.LENGTH_LONG).show();
                }
            }
        });

        // This runs right away, before either background query has returned.
        getListView().setClickable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.general_list_fragment, container, false);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.bffmanager_vendor_items, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        if (item.getItemId() == R.id.action_post) {
            postCompose();
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    /**
     * Opens the promotion compose screen with the market's push id, its name and the product
     * lines. The extras are looked up by key, so a key renamed here must be renamed where the
     * compose screen reads it. Until the market is known, the manager is told there is nothing yet.
     */
    private void postCompose() {
        if (mMarket == null) {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.empty_label), Toast.LENGTH_LONG).show();
            return;
        }
        Intent i = new Intent(getActivity(), BFFManagerPromoteComposeActivity.class);
        i.putExtra("ID_IDENTIFIER", mMarket.pushId());
        i.putExtra(MARKET_NAME_IDENTIFIER, mMarket.getName());
        i.putExtra(VENDOR_ITEM_IDENTIFIER, itemsDescription());
        startActivity(i);
        getActivity().overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_right);
    }

    /*
    * Builds one line per product in the form "Company: product title".
    * */
    private String itemsDescription() {
        String message = "";
        // A list not loaded yet, or empty, gives an empty string. Example: "Apples" and "Pears" from
        // company "Farm A" give "Farm A: Apples\nFarm A: Pears\n".
        if (mProducts != null && mProducts.size() > 0) {
            for(FMProduct product: mProducts){
                FMUser author = product.getAuthor();
                message += author.getCompany() + ": " + product.getTitle() + "\n";
            }
        }
        return message;
    }
}
