/*
 * Represents one Parse "VendorReview" row that ties a reviewing user (the "user" column) to a
 * reviewed vendor, with a comment and a star count. The star count selects a small star image:
 * reviewDrawable applies the mapping to the stored value, and drawableForStars applies it to any
 * given number.
 */
package com.sydelia.farmersmarket.model;

import com.sydelia.farmersmarket.R;
import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("VendorReview")
public class FMVendorReview extends ParseObject {
    public String getComment() {
        return getString("comment");
    }

    public void setComment(String comment) {
        put("comment", comment);
    }
    public int getStars() {
        return getInt("stars");
    }
    public void setStars(int stars) {
        put("stars", stars);
    }
    public FMUser getAuthor() {
        // The author comes from getParseUser, while the vendor below uses a plain get with a cast;
        // both assume the row holds FMUser pointers.
        return (FMUser)getParseUser("user");
    }

    public void setAuthor(FMUser user) {
        put("user", user);
    }

    public void setVendor(FMUser vendor) {
        put("vendor", vendor);
    }

    public FMUser getVendor() {
        return (FMUser)get("vendor");
    }

    public static ParseQuery<FMVendorReview> getQuery() {
        ParseQuery<FMVendorReview> query = ParseQuery.getQuery(FMVendorReview.class);

        // With cache-then-network, a find callback can fire once for cached results and once for
        // server results.
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        return query;
    }

    public int reviewDrawable() {
        int drawable;
        // getInt yields 0 for an unset column. Zero, or any value outside 1 to 5 such as 7, falls
        // to the default one-star image.
        switch (getStars()) {
            case 1:
                drawable = R.drawable.starsmall_1;
                break;
            case 2:
                drawable = R.drawable.starssmall_2;
                break;
            case 3:
                drawable = R.drawable.starssmall_3;
                break;
            case 4:
                drawable = R.drawable.starssmall_4;
                break;
            case 5:
                drawable = R.drawable.starssmall_5;
                break;
            default:
                drawable = R.drawable.starsmall_1;
                break;
        }

        return drawable;
    }

    public static int drawableForStars(int stars) {
        int drawable;
        // Uses the same 1 to 5 mapping and one-star fallback as reviewDrawable, for a count that
        // is not read from a review.
        switch (stars) {
            case 1:
                drawable = R.drawable.starsmall_1;
                break;
            case 2:
                drawable = R.drawable.starssmall_2;
                break;
            case 3:
                drawable = R.drawable.starssmall_3;
                break;
            case 4:
                drawable = R.drawable.starssmall_4;
                break;
            case 5:
                drawable = R.drawable.starssmall_5;
                break;
            default:
                drawable = R.drawable.starsmall_1;
                break;
        }

        return drawable;
    }

}
