/*
 * Backs the featured list with BFFFeatured entries. One constructor queries entries near a given
 * geo point, the other uses BFFFeatured.queryForChina with no location; getItemView titles each
 * row from its linked market or, failing that, its linked vendor, and loads its photo by URL
 * through Picasso.
 */
package com.sydelia.farmersmarket.ui.featured;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.BFFFeatured;
import com.sydelia.farmersmarket.model.FMUser;
import com.sydelia.farmersmarket.model.USDAMarket;
import com.sydelia.farmersmarket.widget.BFFTypefacedTextView;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseImageView;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.squareup.picasso.Picasso;

public class BFFFeaturedAdapter extends ParseQueryAdapter<BFFFeatured> {

	/**
	 * The factory captures point, so every load and page of this adapter uses the same location;
	 * querying another place takes a new adapter.
	 */
	public BFFFeaturedAdapter(Context context, final ParseGeoPoint point) {
		super(context, new ParseQueryAdapter.QueryFactory<BFFFeatured>() {
			public ParseQuery<BFFFeatured> create() {
				ParseQuery<BFFFeatured> aQuery = BFFFeatured
						.queryForGeoPoint(point);
				return aQuery;
			}
		});
	};
	
	public BFFFeaturedAdapter(Context context) {
		super(context, new ParseQueryAdapter.QueryFactory<BFFFeatured>() {
			public ParseQuery<BFFFeatured> create() {
				ParseQuery<BFFFeatured> aQuery = BFFFeatured
						.queryForChina();
				return aQuery;
			}
		});
	};
	
	@Override
	public View getItemView(final BFFFeatured object, View v, ViewGroup parent) {
		if (v == null) {
			v = View
					.inflate(getContext(), R.layout.featured_list_item, null);
		}
		super.getItemView(object, v, parent);
		
		USDAMarket market = object.getMarket();
		
		BFFTypefacedTextView titleTV = (BFFTypefacedTextView) v.findViewById(R.id.title);
		// A market wins over a vendor when both are set. Titles read city, a blank line, then name
		// or company; with neither, the title is cleared so a recycled row drops old text.
		if(market != null){
			titleTV.setText(market.getCity() + "\n\n" + market.getName());
		}else{
			FMUser vendor = object.getVendor();
			if(vendor != null){
				titleTV.setText(vendor.getCity() + "\n\n" + vendor.getCompany());
			}else{
				titleTV.setText("");
			}
		}
		
		ParseImageView iconImageView = (ParseImageView) v
				.findViewById(R.id.icon);
		ParseFile photoFile = object.getPhotoFile();
		// The photo is loaded by URL through Picasso. Without a file or URL, a recycled row drops the
		// earlier entry's image and any load still running for it.
		if (photoFile != null && photoFile.getUrl() != null) {
			// Picasso ties the request to this image view, so a later load into the same recycled
			// view replaces one still running.
			Picasso.with(iconImageView.getContext())
			.load(photoFile.getUrl())
			.into(iconImageView);
		}else{
			Picasso.with(iconImageView.getContext()).cancelRequest(iconImageView);
			iconImageView.setImageDrawable(null);
		}

		return v;
	}
}
