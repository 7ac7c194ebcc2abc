/*
 * Lists the products posted by a given set of vendor users, one row per product. The query factory
 * asks for those vendors' products each time a page loads. getItemView fills a row with a photo or
 * a title letter, the title, a readable price, the vendor's company and a new-arrival badge.
 */
package com.sydelia.farmersmarket.ui.manager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMProduct;
import com.sydelia.farmersmarket.model.FMUser;
import com.sydelia.farmersmarket.widget.BFFTypefacedTextView;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

import java.util.List;

public class BFFManagerVendorItemAdapter extends ParseQueryAdapter<FMProduct> {
    public BFFManagerVendorItemAdapter(Context context, final List<ParseUser> vendors) {
        super(context, new ParseQueryAdapter.QueryFactory<FMProduct>() {
            @Override
            public ParseQuery<FMProduct> create() {
                // The factory holds on to the vendors list, so every reload, including each
                // further page, queries the same vendors.
                ParseQuery<FMProduct> query = FMProduct.queryForVendors(vendors);
                return query;
            }
        });
    }

    @Override
    public View getItemView(FMProduct product, View v, ViewGroup parent) {
        if (v == null) {
            // A row is inflated only when none is recycled, so every view set below must be reset
            // for each product. That is why each branch clears what the other branch sets.
            v = View.inflate(getContext(), R.layout.product_list_item, null);
        }
        super.getItemView(product, v, parent);

        BFFTypefacedTextView letterTextView = (BFFTypefacedTextView) v.findViewById(R.id.textView5);
        ParseImageView productImage = (ParseImageView) v.findViewById(R.id.product_icon);
        // A product with a "photo" file shows it, loaded in the background. Otherwise the first
        // letter of the title goes in the letter view. A recycled row is cleared of the photo or
        // letter it showed before.
        ParseFile photoFile = product.getParseFile("photo");
        if (photoFile != null) {
            letterTextView.setText("");
            productImage.setParseFile(photoFile);
            productImage.loadInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] bytes, ParseException e) {

                }
            });
        } else {
            productImage.setParseFile(null);
            // Only titles longer than three characters get a letter. A shorter or null title
            // leaves the letter view blank.
            if (product.getTitle()!= null && product.getTitle().length() > 3) {
                // For example, "Carrots" gives "C", while "Yam", which is three characters long,
                // gets no letter.
                String firstLetter = product.getTitle().substring(0, 1);
                letterTextView.setText(firstLetter);
            } else {
                letterTextView.setText("");
            }
        }

        BFFTypefacedTextView titleTextView = (BFFTypefacedTextView) v.findViewById(R.id.textView2);
        BFFTypefacedTextView priceTextView = (BFFTypefacedTextView) v.findViewById(R.id.textView3);

        BFFTypefacedTextView descTextView = (BFFTypefacedTextView) v.findViewById(R.id.textView4);

        titleTextView.setText(product.getTitle());
        priceTextView.setText(product.getFriendlyPrice());

        // The description line shows the company of the user who authored the product.
        FMUser vendor = product.getAuthor();

        descTextView.setText(vendor.getCompany());

        ImageView newArrivalIamge = (ImageView) v.findViewById(R.id.imageView);
        // INVISIBLE rather than GONE keeps the badge's space in the layout, so rows with and
        // without the badge line up the same.
        newArrivalIamge.setVisibility(product.getIsNewArrival() ? View.VISIBLE : View.INVISIBLE);
        return v;
    }
}
