/*
 * Query adapter for selecting markets, shown as multiple-choice rows labelled with the market
 * name. One constructor queries by proximity to a geo point and the other by name; the query is
 * built inside the factory each time the adapter loads. getItemView inflates the platform's
 * multiple-choice row when no view is recycled and writes the name into its text view.
 */
package com.sydelia.farmersmarket.ui.vendor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.sydelia.farmersmarket.model.USDAMarket;
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;

import java.util.ArrayList;

public class VendorMarketListSelectionAdapter extends ParseQueryAdapter<USDAMarket> {

	static ArrayList<String> marketIds;
	public VendorMarketListSelectionAdapter(Context context, final ParseGeoPoint location) {
		super(context, new QueryFactory<USDAMarket>(){
			@Override
			public ParseQuery<USDAMarket> create() {

				ParseQuery<USDAMarket> query;
				// A null location falls back to the unfiltered market query instead of the
				// proximity one.
				if(location != null)
		        	query = USDAMarket.queryByGeoPoint(location);
				else
		        	query = USDAMarket.getQuery();
				return query;
			}});
	}

    public VendorMarketListSelectionAdapter(Context context, final String keyword) {
        super(context, new QueryFactory<USDAMarket>(){
            @Override
            public ParseQuery<USDAMarket> create() {

                // The keyword is captured once at construction; a new search needs a new adapter.
                ParseQuery<USDAMarket> query = USDAMarket.queryByName(keyword);
                return query;
            }});
    }

	
	@Override
	public View getItemView(USDAMarket market, View v, ViewGroup parent) {
        if(v == null)
        	v = View.inflate(getContext(), android.R.layout.simple_list_item_multiple_choice, null);
		
        // The name is set after the superclass binding, so it replaces whatever the base adapter
        // wrote into text1.
        super.getItemView(market, v, parent);
        
        CheckedTextView text1 = (CheckedTextView)v.findViewById(android.R.id.text1);
        text1.setText(market.getName());
        
		return v;
	}
}
