/*
 * Backs a list of the current Parse user's favorite markets, newest first. ParseQueryAdapter calls
 * the factory's create each time it loads, and getItemView fills a market card from the market
 * each favorite links to; getMarketItem and remove let callers reach the market behind a row or
 * delete a favorite.
 */
package com.sydelia.farmersmarket.ui.favorite;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMFavoriteMarket;
import com.sydelia.farmersmarket.model.USDAMarket;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

public class FavoriteMarketListAdapter extends ParseQueryAdapter<FMFavoriteMarket> {

	/**
	 * Caps one query at 100 favorites.
	 */
	private static final int MAX_PRODUCT_SEARCH_RESULT = 100;
	public FavoriteMarketListAdapter(Context context) {
		super(context, new ParseQueryAdapter.QueryFactory<FMFavoriteMarket> () {
			public ParseQuery<FMFavoriteMarket> create() {
	            ParseQuery<FMFavoriteMarket> query = FMFavoriteMarket.getQuery();
	            query.whereEqualTo("user", ParseUser.getCurrentUser());
	            // include brings the linked market back with each favorite, so getMarket in
	            // getItemView already has its fields.
	            query.include("market");
	            query.orderByDescending("createdAt");
	            query.setLimit(MAX_PRODUCT_SEARCH_RESULT);
	            return query;
	          }
	        });
	}

	
	
	@Override
	public View getItemView(FMFavoriteMarket object, View v, ViewGroup parent) {
		if (v == null) {
	        v = View.inflate(getContext(), R.layout.market_card_inner_content, null);
	      }
		
		super.getItemView(object, v, parent);
		
		USDAMarket market = object.getMarket();

		TextView headerTextView = (TextView) v.findViewById(R.id.card_main_header_simple_title);
    headerTextView.setText(market.getName());

		TextView titleTextView = (TextView) v.findViewById(R.id.card_main_inner_simple_title);
		// Without a schedule the second line is empty rather than the text null that concatenating
		// a null would give.
		String schedule = "";
		if(market.getSchedule() != null){
			schedule = market.getSchedule();
		}
    titleTextView.setText(market.getAddress() + "\n" + schedule);
    
		return v;
	}
	
	public USDAMarket getMarketItem(int index){
		FMFavoriteMarket fMarket = getItem(index);
		return fMarket.getMarket();
	}
	
	/**
	 * Only starts a background delete of the favorite and returns; no callback reports success or
	 * failure.
	 */
	public void remove(FMFavoriteMarket fMarket) {
		fMarket.deleteInBackground();
	}
}
