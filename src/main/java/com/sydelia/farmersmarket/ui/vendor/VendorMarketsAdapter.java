/*
 * Query adapter listing only the markets already attached to a given user, as multiple-choice rows
 * in black text. Its query factory reads the user's markets when the query is created, collects
 * their object ids and restricts the market query to those ids. getItemView reuses recycled rows
 * through a ViewHolder tag, so the text view lookup and colour setup happen only when a row is
 * first inflated.
 */
package com.sydelia.farmersmarket.ui.vendor;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.sydelia.farmersmarket.model.FMUser;
import com.sydelia.farmersmarket.model.USDAMarket;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;

import java.util.ArrayList;

public class VendorMarketsAdapter extends ParseQueryAdapter<USDAMarket> {
	@Override
	public View getItemView(USDAMarket market, View v, ViewGroup parent) {
        ViewHolder viewHolder;
        // Only newly inflated rows get a holder; recycled rows are assumed to carry the tag set
        // here.
        if(v == null) {
        	
            v = View.inflate(getContext(), android.R.layout.simple_list_item_multiple_choice, null);
            viewHolder = new ViewHolder();
            viewHolder.text1 = (CheckedTextView)v.findViewById(android.R.id.text1);
            viewHolder.text1.setTextColor(Color.BLACK);
            v.setTag(viewHolder);
        }
        else {
        	viewHolder = (ViewHolder) v.getTag();
        }
		// Runs before setText so the market name overwrites whatever the base adapter put in
		// text1.
		super.getItemView(market, v, parent);
		
		viewHolder.text1.setText(market.getName());
		
		return v;
	}

    static ArrayList<String> marketIds;
	public VendorMarketsAdapter(Context context, final FMUser vendor) {
		super(context, new QueryFactory<USDAMarket>(){
			@Override
			public ParseQuery<USDAMarket> create() {
                // The ids come from the user object at query time, so each load reflects the
                // user's list at that moment: markets with ids A and B give a query for objectId
                // in [A, B].
                ArrayList<USDAMarket> markets = vendor.getMarkets();
                ArrayList<String> ids = new ArrayList<String>();
                for(USDAMarket m : markets)
                	ids.add(m.getObjectId());
                
                ParseQuery<USDAMarket> query = USDAMarket.getQuery();
                query.whereContainedIn("objectId", ids);
                return query;
			}
        });
	}

    /**
     * Caches the row's text view so recycled rows skip findViewById.
     */
    private static class ViewHolder {
    	CheckedTextView text1;
    }
}
