/*
 * Stores a promotion message and a count for a vendor, with a query that fetches a vendor's
 * promotions under the cache-then-network policy.
 */
package com.sydelia.farmersmarket.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("Promotion")
public class FMPromotion extends ParseObject {
    public void setVendor(FMUser user) {
        put("vendor", user);
    }
    public FMUser getVendor() {
        return (FMUser)get("vendor");
    }
    public void setCount(int count) {
        put("count", count);
    }
    public int getCount() {
        return getInt("count");
    }
    public void setMessage(String message) {
        put("message", message);
    }
    public String getMessage() {
        return getString("message");
    }

    /**
     * No order or include is set, so results come in the server's default order and the vendor
     * pointer stays unfetched.
     */
    public static ParseQuery<FMPromotion> getQueryForVendor(FMUser v) {
        ParseQuery<FMPromotion> query = ParseQuery.getQuery(FMPromotion.class);
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        query.whereEqualTo("vendor", v);
        return query;
    }
}
