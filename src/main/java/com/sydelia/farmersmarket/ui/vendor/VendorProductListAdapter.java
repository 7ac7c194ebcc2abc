/*
 * Binds a vendor's products, loaded by a Parse query, to rows of the product list. Each
 * constructor passes a query factory that captures the vendor, and the base adapter runs that
 * query and calls getItemView once per loaded product. getItemView reuses row views through a
 * cached ViewHolder. It fills in the photo, the title, the price with the quantity, the
 * description, the new-arrival badge and a published or draft label. The mOnlyPublished flag is
 * set once in the constructor and only decides whether that label is blanked.
 */
package com.sydelia.farmersmarket.ui.vendor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMProduct;
import com.sydelia.farmersmarket.model.FMUser;
import com.sydelia.farmersmarket.widget.BFFTypefacedTextView;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.squareup.picasso.Picasso;

public class VendorProductListAdapter extends ParseQueryAdapter<FMProduct> {

    /**
     * When true, every row's status label is cleared instead of showing published or draft.
     */
    private boolean mOnlyPublished;

    /**
     * The query always comes from queryForPublished, whatever the published argument is; that
     * argument only sets mOnlyPublished.
     */
    public VendorProductListAdapter(Context context, final FMUser vendor, boolean published) {
        super(context, new ParseQueryAdapter.QueryFactory<FMProduct>() {
            public ParseQuery<FMProduct> create() {

                ParseQuery<FMProduct> query = FMProduct.queryForPublished(vendor);

                return query;
            }
        });

        this.mOnlyPublished = published;

    }

    /**
     * Lists all of the vendor's products, so each row keeps its published or draft label.
     */
    public VendorProductListAdapter(Context context, final FMUser vendor) {
        super(context, new ParseQueryAdapter.QueryFactory<FMProduct>() {
            public ParseQuery<FMProduct> create() {

                ParseQuery<FMProduct> query = FMProduct.queryForAllProduct(vendor);

                return query;
            }
        });

        mOnlyPublished = false;
    }

    @Override
    public View getItemView(FMProduct object, View v, ViewGroup parent) {
        ViewHolder holder;

        // A null view means nothing can be recycled, so a row is inflated and its child views are
        // looked up once and stored in the tag; later calls read the holder back from the tag.
        if (v == null) {
            v = View.inflate(getContext(),
                    R.layout.product_list_item, null);
            holder = new ViewHolder();

            holder.letterTextView = (BFFTypefacedTextView) v.findViewById(R.id.textView5);
            holder.productImage = (ParseImageView) v.findViewById(R.id.product_icon);
            holder.titleTextView = (BFFTypefacedTextView) v.findViewById(R.id.textView2);
            holder.priceTextView = (BFFTypefacedTextView) v.findViewById(R.id.textView3);
            holder.descTextView = (BFFTypefacedTextView) v.findViewById(R.id.textView4);
            holder.newArrivalImage = (ImageView) v.findViewById(R.id.imageView);
            v.setTag(holder);

        } else {
            holder = (ViewHolder) v.getTag();
        }

        // Lets the base adapter do its own binding on the row before the fields below are set.
        super.getItemView(object, v, parent);

        ParseFile photoFile = object.getParseFile("photo");
        // A recycled row may still hold the previous product's image, so it is cleared before the
        // new photo loads or when there is none.
        holder.productImage.setImageBitmap(null);
        if (photoFile != null) {
            holder.letterTextView.setText("");
            // Picasso fetches the file URL asynchronously and scales it to 110 by 110 before
            // putting it into the image view.
            Picasso.with(holder.productImage.getContext()).
                    load(photoFile.getUrl()).
                    resize(110, 110).
                    into(holder.productImage);
        } else {
            holder.letterTextView.setText(object.firstLetterProductTitle());
        }

        holder.titleTextView.setText(object.getTitle());
        holder.priceTextView.setText(object.getFriendlyPrice() + ", " + object.getFriendlyAvailableQuantity());
        holder.descTextView.setText(object.getDescription());
        holder.newArrivalImage.setVisibility(object.getIsNewArrival() ? View.VISIBLE : View.INVISIBLE);

        // The label starts from the product's published flag and is blanked when the adapter lists
        // published products only.
        int title_resource = object.getIsPublished() ? R.string.title_published : R.string.title_draft;
        String status_str = getContext().getResources().getString(title_resource);
        if (mOnlyPublished) {
            status_str = "";
        }
        holder.letterTextView.setText(status_str);
        // TextView.setTextSize(float) takes scaled pixels, so this is 12sp.
        holder.letterTextView.setTextSize(12);

        return v;
    }

    /**
     * Holds the row's child views so binding a recycled row needs no findViewById calls.
     */
    private static class ViewHolder {
        BFFTypefacedTextView letterTextView;
        ParseImageView productImage;
        BFFTypefacedTextView titleTextView;
        BFFTypefacedTextView priceTextView;
        BFFTypefacedTextView descTextView;
        ImageView newArrivalImage;
    }

}
