/*
 * Backs a list of favorite vendors. Each load queries up to 100 FavoriteVendor objects, and
 * getItemView fills a vendor_list_item row from the FMUser each favorite links to, with an icon or
 * initial, the company, a readable phone number and the description; getVendorItem gives callers
 * the vendor behind a row.
 */
package com.sydelia.farmersmarket.ui.favorite;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMUser;
import com.sydelia.farmersmarket.model.FavoriteVendor;
import com.sydelia.farmersmarket.widget.BFFTypefacedTextView;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;

public class FavoriteVendorListAdapter extends ParseQueryAdapter<FavoriteVendor> {

	
	public FavoriteVendorListAdapter(Context context) {
		super(context, new ParseQueryAdapter.QueryFactory<FavoriteVendor> () {
			public ParseQuery<FavoriteVendor> create() {
	            ParseQuery<FavoriteVendor> query = FavoriteVendor.getQuery();
	            query.setLimit(100);

	            return query;
	          }
	        });
	}

	
	@Override
	public View getItemView(FavoriteVendor object, View v, ViewGroup parent) {
		// Inflates only when no view is recycled; a reused row holds the previous vendor, so each
		// view below is set on every call.
		if (v == null) {
	        v = View.inflate(getContext(), R.layout.vendor_list_item, null);
	    }
		super.getItemView(object, v, parent);
		
		FMUser vendor = object.getVendor();

		BFFTypefacedTextView retailerTextView = (BFFTypefacedTextView) v.findViewById(R.id.textView2);
		// Every text view is made non-focusable so it cannot take focus from the row, which would
		// keep the list's item clicks from firing.
		retailerTextView.setFocusable(false);
	
		BFFTypefacedTextView phoneTextView = (BFFTypefacedTextView) v.findViewById(R.id.textView3);
		phoneTextView.setFocusable(false);
		
		BFFTypefacedTextView descTextView = (BFFTypefacedTextView) v.findViewById(R.id.textView4);
		descTextView.setFocusable(false);
		
		final BFFTypefacedTextView letterTV = (BFFTypefacedTextView) v.findViewById(R.id.textView5);
		letterTV.setFocusable(false);
		
		ParseImageView iconImageView = (ParseImageView) v.findViewById(R.id.icon);
    // A vendor with an icon loads it in the background. Without one, the first letter of the
    // company name is shown, but only for names longer than three characters. A recycled row is
    // cleared of the icon or letter it showed before.
    ParseFile vendorProfileFile = vendor.getParseFile("icon");
    if (vendorProfileFile != null) {
    	letterTV.setText("");
    	iconImageView.setParseFile(vendorProfileFile);
    	// Data and error are both ignored, so a failed icon load is not reported.
    	iconImageView.loadInBackground(new GetDataCallback() {
        public void done(byte[] data, ParseException e) {
            // nothing to do
        }
      });
    }else if(vendor.getCompany() != null && vendor.getCompany().length() > 3){
			iconImageView.setParseFile(null);
			// Example: the company Green Acres shows G; a three-character name such as Ace leaves
			// the letter blank.
			String letter = vendor.getCompany().substring(0, 1);
			letterTV.setText(letter);
		}else{
			iconImageView.setParseFile(null);
			letterTV.setText("");
		}
		
		retailerTextView.setText(vendor.getCompany());
		phoneTextView.setText(vendor.getReadablePhoneNumber());
		descTextView.setText(vendor.getDescription());
    
		return v;
	}
	
	/**
	 * Returns the vendor of the favorite at a list position, which must be a favorite the adapter
	 * has already loaded.
	 */
	public FMUser getVendorItem(int index){
		FavoriteVendor fVendor = getItem(index);
		return fVendor.getVendor();
	}
}
