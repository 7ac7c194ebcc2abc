/*
 * Backs a list of favorite products. Each load runs a query for up to 100 FMFavoriteProduct
 * objects, and getItemView fills a product_list_item row with an icon or initial and the title,
 * price and description of the product each favorite links to; getProductItem hands callers the
 * product behind a row.
 */
package com.sydelia.farmersmarket.ui.favorite;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMFavoriteProduct;
import com.sydelia.farmersmarket.model.FMProduct;
import com.sydelia.farmersmarket.widget.BFFTypefacedTextView;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;

public class FavoriteProductListAdapter extends ParseQueryAdapter<FMFavoriteProduct> {

	private static final int MAX_PRODUCT_SEARCH_RESULT = 100;
	
	public FavoriteProductListAdapter(Context context) {
		super(context, new ParseQueryAdapter.QueryFactory<FMFavoriteProduct> () {
			public ParseQuery<FMFavoriteProduct> create() {
	            ParseQuery<FMFavoriteProduct> query = FMFavoriteProduct.getQuery();
	            // Beyond what FMFavoriteProduct.getQuery sets, only this cap of 100 is added.
	            query.setLimit(MAX_PRODUCT_SEARCH_RESULT);

	            return query;
	          }
	        });
	}

	
	@Override
	public View getItemView(FMFavoriteProduct object, View v, ViewGroup parent) {
		// A new row is inflated only when there is no recycled view; a recycled one still shows
		// the previous product, which is why every view below is set on each call.
		if (v == null) {
	        v = View.inflate(getContext(), R.layout.product_list_item, null);
	    }
		super.getItemView(object, v, parent);
		
		FMProduct product = object.getProduct();
		
		BFFTypefacedTextView letterTV = (BFFTypefacedTextView) v.findViewById(R.id.textView5);
		ParseImageView productImageView = (ParseImageView) v.findViewById(R.id.product_icon);
    // A product with a photo loads it in the background. Without one, the first letter of the
    // title stands in as the icon, but only for titles longer than three characters. A recycled
    // row is cleared of the photo or letter it showed before.
    ParseFile productImageFile = product.getParseFile("photo");
    if (productImageFile != null) {
    	letterTV.setText("");
    	productImageView.setParseFile(productImageFile);
    	// The callback ignores both data and error, so a failed photo load is not reported.
    	productImageView.loadInBackground(new GetDataCallback() {
        public void done(byte[] data, ParseException e) {
            // nothing to do
        }
      });
    }else if(product.getTitle() != null && product.getTitle().length() > 3){
			productImageView.setParseFile(null);
			// Example: the title Honey, five characters, shows H; Jam, three characters, falls to
			// the last branch and shows no letter.
			String letter = product.getTitle().substring(0, 1);
			letterTV.setText(letter);
		}else{
			productImageView.setParseFile(null);
			letterTV.setText("");
		}
    
    BFFTypefacedTextView titleTV = (BFFTypefacedTextView) v.findViewById(R.id.textView2);
    BFFTypefacedTextView priceTV = (BFFTypefacedTextView) v.findViewById(R.id.textView3);
    BFFTypefacedTextView descTV = (BFFTypefacedTextView) v.findViewById(R.id.textView4);
    
    // These are set on every call so a recycled row takes the current product's text.
    titleTV.setText(product.getTitle());
    priceTV.setText(product.getFriendlyPrice());
    descTV.setText(product.getDescription());
    
		return v;
	}
	
	/**
	 * Returns the product of the favorite at a list position; the position must belong to a
	 * favorite the adapter has already loaded.
	 */
	public FMProduct getProductItem(int index){
		FMFavoriteProduct fProduct = getItem(index);
		return fProduct.getProduct();
	}
}
