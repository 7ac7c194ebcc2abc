/*
 * Lists vendor access entries, each row showing the seller's company, readable types, description
 * and an icon. Both constructors build a user query and hand it to
 * FMAccess.queryForMatchedVendorQuery, so rows are access objects whose sellers match. Rows reuse
 * cached view references stored in the view tag. The icon shows the seller's photo, loaded and
 * rounded by Picasso, or else a capital first letter of the company name.
 */
package com.sydelia.farmersmarket.ui.user;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMAccess;
import com.sydelia.farmersmarket.model.FMUser;
import com.sydelia.farmersmarket.model.USDAMarket;
import com.sydelia.farmersmarket.widget.BFFTypefacedTextView;
import com.makeramen.RoundedTransformationBuilder;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseImageView;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

/**
 * Lists vendor access entries either for one market, optionally filtered by business type, or
 * around a location within a radius.
 */
public class UserVendorAdapter extends ParseQueryAdapter<FMAccess> {

	/**
	 * Holds only the seller of the row being bound. It is overwritten on every getItemView call.
	 */
	private FMUser vendor;

	public UserVendorAdapter(Context context, final String marketId,
			final String typeString) {
		super(
				context,
				new ParseQueryAdapter.QueryFactory<FMAccess>() {
					public ParseQuery<FMAccess> create() {

						ParseQuery<USDAMarket> innerQuery = USDAMarket
								.getQuery();
						// The inner query matches at most the one market whose objectId is
						// marketId, and the user query keeps vendors linked to it.
						innerQuery.whereEqualTo("objectId", marketId);

						ParseQuery<ParseUser> vendorQuery = null;
						// "All" in any letter case means no business-type filter. typeString must
						// not be null, since it is dereferenced here.
						if (typeString.equalsIgnoreCase("All")) {
							vendorQuery = FMUser.getQueryForMatchedQuery(innerQuery);
						} else {
							vendorQuery = FMUser.getQueryForMatchedQuery(innerQuery,
									typeString);
						}
						ParseQuery<FMAccess> accessQuery = FMAccess
								.queryForMatchedVendorQuery(vendorQuery);
						return accessQuery;
					}
				});

	}

	/**
	 * radius is passed unchanged to FMUser.queryForGeoPointWithFilter, which defines its unit.
	 */
	public UserVendorAdapter(Context context, final ParseGeoPoint location,
			final double radius, final String typeString) {
		super(context, new ParseQueryAdapter.QueryFactory<FMAccess>() {
			public ParseQuery<FMAccess> create() {

				ParseQuery<ParseUser> query = FMUser
						.queryForGeoPointWithFilter(location, radius, typeString);
				ParseQuery<FMAccess> accessQuery = FMAccess
						.queryForMatchedVendorQuery(query);
				return accessQuery;
			}
		});

	}

	@Override
	public View getItemView(FMAccess access, View v, ViewGroup parent) {
		ViewHolder holder;
		// A new row gets a holder with its views looked up once. Recycled rows read the holder
		// back from the tag.
		if (v == null) {
			v = View.inflate(getContext(), R.layout.vendor_list_item, null);
			holder = new ViewHolder();
			holder.titleTextView = (BFFTypefacedTextView) v
					.findViewById(R.id.textView2);
			holder.typesTextView = (BFFTypefacedTextView) v
					.findViewById(R.id.textView3);
			holder.descTextView = (BFFTypefacedTextView) v
					.findViewById(R.id.textView4);
			holder.letterTextView = (BFFTypefacedTextView) v
					.findViewById(R.id.textView5);
			holder.icon = (ParseImageView) v.findViewById(R.id.icon);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		super.getItemView(access, v, parent);
		vendor = access.getSeller();

		holder.titleTextView.setText(vendor.getCompany());
		holder.typesTextView.setText(vendor.getReadableTypes());
		holder.descTextView.setText(vendor.getDescription());
		// Clears the previous row's image first so a reused row never briefly shows another
		// vendor's photo while the new one loads.
		holder.icon.setImageBitmap(null);

		ParseFile photoFile = vendor.getPhotoFile();
		if (photoFile != null) {
			// The letter placeholder is emptied because the photo takes its place.
			holder.letterTextView.setText("");
			// Builds a rounded-corner transformation with an 80 dp corner radius, zero border
			// width and no oval crop.
			Transformation trans = new RoundedTransformationBuilder()
					.borderColor(
							getContext().getResources().getColor(
									R.color.button_background_color))
					.borderWidthDp(0).cornerRadiusDp(80).oval(false).build();

			// Picasso downloads the photo asynchronously, scales it to 80 by 80 pixels, rounds it
			// and then sets it into the icon.
			Picasso.with(holder.icon.getContext()).load(photoFile.getUrl())
					.resize(80, 80).transform(trans).into(holder.icon);

		} else {
			// A letter is shown only for company names longer than three characters, e.g. "Farm"
			// shows "F" and "Bee" shows none.
			if (null != vendor.getCompany()
					&& vendor.getCompany().length() > 3) {
				String firstLetter = vendor.getCompany().substring(0, 1);

				holder.letterTextView.setText(firstLetter.toUpperCase());
			} else {
				holder.letterTextView.setText("");
			}

		}

		return v;
	}

	/**
	 * Cached per row view through setTag, so recycled rows skip the findViewById lookups.
	 */
	private static class ViewHolder {

		BFFTypefacedTextView titleTextView;
		BFFTypefacedTextView typesTextView;
		BFFTypefacedTextView descTextView;
		BFFTypefacedTextView letterTextView;
		ParseImageView icon;
	}

}
