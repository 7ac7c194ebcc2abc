/*
 * Feeds a list with published USDAMarket records from Parse. Each constructor supplies its own
 * query factory: all published markets newest first, markets near a geo point, or markets matched
 * by name. getItemView fills a card with the market name, then its address and schedule on two
 * lines, and reuses row views through a ViewHolder kept in the view's tag.
 */
package com.sydelia.farmersmarket.ui.user;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.USDAMarket;
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;

public class UserMarketAdapter extends ParseQueryAdapter<USDAMarket> {

    private static class ViewHolder {
		TextView headerTextView;
		TextView titleTextView;
	}

	public UserMarketAdapter(Context context) {
		super(context, new ParseQueryAdapter.QueryFactory<USDAMarket>() {
			@Override
			public ParseQuery<USDAMarket> create() {
				ParseQuery<USDAMarket> query = USDAMarket.getQuery();
				query.whereEqualTo("isPublished", true);
				query.orderByDescending("createdAt");
				return query;
			}

		});
	}

    public UserMarketAdapter(Context context, final ParseGeoPoint location) {
        super(context, new ParseQueryAdapter.QueryFactory<USDAMarket>() {
            @Override
            public ParseQuery<USDAMarket> create() {
                ParseQuery<USDAMarket> query;
                // Without a location every published market is listed.
                if (location!= null)
                    query = USDAMarket.queryByGeoPoint(location);
                else
                    query = USDAMarket.getQuery();
                query.whereEqualTo("isPublished", true);

                return query;
            }

        });
    }

    /**
     * The keyword goes to USDAMarket.queryByName, and the published filter is then added to that
     * query.
     */
    public UserMarketAdapter(Context context, final String keyword) {
        super(context, new ParseQueryAdapter.QueryFactory<USDAMarket>() {
            @Override
            public ParseQuery<USDAMarket> create() {
                ParseQuery<USDAMarket> query = USDAMarket.queryByName(keyword);
                query.whereEqualTo("isPublished", true);

                return query;
            }

        });
    }

	
	@Override
	public View getItemView(USDAMarket market, View v, ViewGroup parent) {
		ViewHolder viewHolder;
		// A recycled row already carries its ViewHolder in its tag, so the findViewById lookups
		// happen only when a row is first inflated.
		if (v == null) {
			v = View.inflate(getContext(), R.layout.market_card_inner_content,
					null);
			viewHolder = new ViewHolder();
			viewHolder.headerTextView = (TextView)v.findViewById(R.id.card_main_header_simple_title);
            viewHolder.titleTextView = (TextView)v.findViewById(R.id.card_main_inner_simple_title);
			v.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) v.getTag();
		}
        
		super.getItemView(market, v, parent);
		
		viewHolder.headerTextView.setText(market.getName());
		// A missing schedule becomes an empty string, so the second line is blank rather than the
		// text "null".
		String schedule = "";
		if (market.getSchedule() != null)
			schedule = market.getSchedule();

        viewHolder.titleTextView.setText(market.getAddress() + "\n" + schedule);

		return v;
	}
}
