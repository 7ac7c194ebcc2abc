/*
 * Lists the markets linked to one manager as cards. Each time the adapter loads, the query factory
 * builds a fresh query for that manager. getItemView then puts the market name in the card header
 * and its address and schedule in the card body.
 */
package com.sydelia.farmersmarket.ui.manager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMManagerMarket;
import com.sydelia.farmersmarket.model.FMUser;
import com.sydelia.farmersmarket.model.USDAMarket;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;

public class BFFManagerMarketAdapter extends ParseQueryAdapter<FMManagerMarket>{
    public BFFManagerMarketAdapter(Context context, final FMUser manager) {
        super(context, new ParseQueryAdapter.QueryFactory<FMManagerMarket>() {
            @Override
            public ParseQuery<FMManagerMarket> create() {
                ParseQuery<FMManagerMarket> query = FMManagerMarket.queryForManager(manager);
                return query;
            }
        });
    }

    @Override
    public View getItemView(FMManagerMarket managerMarket, View v, ViewGroup parent) {
        if (v == null) {
            // A recycled card is reused as it is, and both texts below are overwritten for each
            // market, so nothing from the previous market stays on it.
            v = View.inflate(getContext(), R.layout.market_card_inner_content, null);
        }
        super.getItemView(managerMarket, v, parent);

        USDAMarket market = managerMarket.getMarket();

        TextView headerTextView = (TextView) v.findViewById(R.id.card_main_header_simple_title);
        headerTextView.setText(market.getName());

        TextView titleTextView = (TextView) v.findViewById(R.id.card_main_inner_simple_title);
        // A null schedule becomes empty text, so a market at "1 Main St" with no schedule shows "1
        // Main St" followed by an empty second line.
        String schedule = "";
        if (market.getSchedule() != null) {
            schedule = market.getSchedule();
        }
        titleTextView.setText(market.getAddress() + "\n" + schedule);

        return v;
    }
}
