/*
 * Describes a vendor's product: title, summary, a text price and a numeric unit price with its
 * unit, a photo, total and remaining quantities, and published and new-arrival flags. The query
 * builders share getQuery, which loads the author and sorts newest first, then narrow by vendor
 * and flags. Display helpers build price, stock and initial-letter strings from these fields.
 */
package com.sydelia.farmersmarket.model;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.Currency;
import java.util.List;
import java.util.Locale;

@ParseClassName("Product")
public class FMProduct extends ParseObject {
    public String getTitle() {
        return getString("title");
    }
    public void setTitle(String title) {put("title", title);}
    /**
     * The text price is stored apart from unitPrice, and order totals and getFriendlyPrice use
     * only unitPrice.
     */
    public String getPrice() {return getString("price");}
    public void setPrice(String price) {put("price", price);}
    public double getUnitPrice() {return getDouble("unitPrice");}
    public void setUnitPrice(double price) {put("unitPrice", price);}
    /**
     * Backed by the summary field.
     */
    public String getDescription() {return getString("summary");}
    public void setDescription(String desc) {put("summary", desc);}
    public FMUser getAuthor() {return (FMUser)get("author");}
    public void setAuthor(FMUser user) {put("author", user);}
    public String getPriceUnit() { return getString("priceUnit"); }
    public void setPriceUnit(String priceUnit) { put("priceUnit", priceUnit); }
    public ParseFile getPhotoFile() {
        return getParseFile("photo");
    }
    public void setPhotoFile(ParseFile file) {
        put("photo", file);
    }
    public void setQuantity(double quantity) {
        put("quantity", quantity);
    }
    public double getQuantity() {
        return getDouble("quantity");
    }
    /**
     * left holds the remaining amount and quantity the total; getFriendlyAvailableQuantity shows
     * them as left/quantity.
     */
    public void setLeft(double left) {
        put("left", left);
    }
    public double getLeft() {
        return getDouble("left");
    }
    public void setIsPublished(Boolean isPublished) {
        put("isPublished", isPublished);
    }
    /**
     * getBoolean yields false when the field is absent, so products never flagged read as neither
     * new nor published.
     */
    public Boolean getIsNewArrival() {
        return getBoolean("isNewArrival");
    }
    public void setIsNewArrival(Boolean isNewArrival) {
        put("isNewArrival", isNewArrival);
    }
    public Boolean getIsPublished() {
        return getBoolean("isPublished");
    }


    public static ParseQuery<FMProduct> getQuery() {
        ParseQuery<FMProduct> query = ParseQuery.getQuery(FMProduct.class);
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        query.include("author");
        query.orderByDescending("createdAt");
        return query;
    }

    public static ParseQuery<FMProduct> queryForPublished(FMUser vendor) {
        ParseQuery<FMProduct> query = FMProduct.getQuery();
        query.whereEqualTo("author", vendor);
        query.whereEqualTo("isPublished", true);
        return query;
    }

    public static ParseQuery<FMProduct> queryForAllProduct(FMUser vendor) {
        ParseQuery<FMProduct> query = FMProduct.getQuery();
        query.whereEqualTo("author", vendor);
        return query;
    }

    /**
     * Returns only published products flagged as new arrivals whose author is any user in the
     * list.
     */
    public static ParseQuery<FMProduct> queryForVendors(List<ParseUser> vendors) {
        ParseQuery<FMProduct> query = FMProduct.getQuery();
        query.whereEqualTo("isPublished", true);
        query.whereEqualTo("isNewArrival", true);
        query.whereContainedIn("author", vendors);
        return query;
    }

    /**
     * Returns the first character only when the title is longer than three characters, otherwise a
     * single space. Apples gives A, and Fig gives a space.
     */
    public String firstLetterProductTitle() {
        String title = " ";
        if(this.getTitle() != null && this.getTitle().length() > 3) {
            title = this.getTitle().substring(0, 1);
        }
        return title;
    }
    public String getFriendlyPrice() {
        Currency currency = Currency.getInstance(Locale.getDefault());
        return currency.getSymbol() + this.getUnitPrice() + "/" + this.getPriceUnit();
    }
    /**
     * With 3 left of 10 the result is 3.0/10.0, since both doubles print with their decimal part.
     */
    public String getFriendlyAvailableQuantity() {
        return String.valueOf(this.getLeft()) + "/" + String.valueOf(this.getQuantity());
    }
}
