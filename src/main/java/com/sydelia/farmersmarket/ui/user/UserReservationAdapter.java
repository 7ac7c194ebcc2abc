/*
 * Binds reservations to list rows. Each row shows the product title, the quantity with the
 * product's price unit, the other party's name, a note marker and a status label. One constructor
 * lists the signed-in user's reservations as a customer; the other lists a given vendor's. The
 * name column depends on the viewer. When the reservation's vendor is the current user, the row
 * shows the customer's email. Otherwise it shows the vendor's company.
 */
package com.sydelia.farmersmarket.ui.user;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMProduct;
import com.sydelia.farmersmarket.model.FMReservation;
import com.sydelia.farmersmarket.model.FMUser;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

public class UserReservationAdapter extends ParseQueryAdapter<FMReservation> {

	/**
	 * The current user is read inside create(), so it is looked up each time the factory builds a
	 * query, not once when the adapter is made.
	 */
	public UserReservationAdapter(Context context) {
		super(context, new ParseQueryAdapter.QueryFactory<FMReservation>() {
			public ParseQuery<FMReservation> create() {
				ParseQuery<FMReservation> query = FMReservation
						.queryForCustomer(FMUser.getCurrentUser());
				return query;
			}
		});
	}

	/**
	 * The vendor is captured by the factory, so every reload queries the same vendor.
	 */
	public UserReservationAdapter(Context context, final ParseUser vendor) {
		super(context, new ParseQueryAdapter.QueryFactory<FMReservation>() {
			public ParseQuery<FMReservation> create() {
				ParseQuery<FMReservation> query = FMReservation
						.queryForVendor(vendor);

				return query;
			}
		});
	}

	@Override
	public View getItemView(FMReservation reservation, View v,
			ViewGroup parent) {
		// A recycled row is reused as is. Inflating only when none is given keeps scrolling cheap,
		// and every field below is reset for each row.
		if (v == null) {
			v = View.inflate(getContext(), R.layout.reservation_list_item, null);
		}

		// Lets the base adapter do its own binding on this view before the fields are set here.
		super.getItemView(reservation, v, parent);

		TextView productTextView = (TextView) v.findViewById(R.id.productName);
		// The one product supplies both the title and the price unit shown below.
		FMProduct product = reservation.getProduct();

		productTextView.setText(product.getTitle());

		TextView nameTextView = (TextView) v.findViewById(R.id.vendorName);

		FMUser vendor = reservation.getVendor();

		TextView quantityTextView = (TextView) v
				.findViewById(R.id.quantityLabel);
		// For example, quantity 3 with price unit "lb" reads "3 lb".
		quantityTextView.setText(String.valueOf(reservation.getQuantity()) + " " + product.getPriceUnit());
		
		// Object ids are compared ignoring case. A vendor looking at their own reservations sees
		// who ordered; anyone else sees which business sells.
		if (vendor.getObjectId().equalsIgnoreCase(
				FMUser.getCurrentUser().getObjectId())) {
			FMUser customer = reservation.getCustomer();
			nameTextView.setText(customer.getEmail());
		} else {
			nameTextView.setText(vendor.getCompany());
		}
		
		// The note icon is made visible only when the note has at least one character, and
		// hidden again on a reused row.
		if (reservation.getNote().length() > 0) {
			ImageView noteImageView = (ImageView) v
					.findViewById(R.id.noteImageView);
			noteImageView.setVisibility(View.VISIBLE);
		} else {
			v.findViewById(R.id.noteImageView).setVisibility(View.GONE);
		}

		String[] statusArray = getContext().getResources().getStringArray(
				R.array.reservation_status_array);
		TextView statusTextView = (TextView) v.findViewById(R.id.statusLabel);
		// reservation_status_array follows FMOrder's codes, which are the reservation's codes plus one
		// (0 new shows the second entry, "made"; 4 fulfilled shows the sixth).
		statusTextView.setText(statusArray[reservation.getStatus() + 1]);

		return v;
	}
	
}
