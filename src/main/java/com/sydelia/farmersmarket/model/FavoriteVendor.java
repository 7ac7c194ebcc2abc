/*
 * Stores one favorite as a Parse "FavoriteVendor" row that links a user to a vendor user. getQuery
 * returns the current user's favorites, newest first, with each vendor fetched in the same
 * request.
 */
package com.sydelia.farmersmarket.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

@ParseClassName("FavoriteVendor")
public class FavoriteVendor extends ParseObject {
    public void setUser(ParseUser user){put("user", user);}

    public ParseUser getUser() {
        return getParseUser("user");
    }

    /**
     * Gets the vendor of this favorite.
     */
    public FMUser getVendor() {
        return (FMUser) get("vendor");
    }

    /**
     * Sets the vendor of the favorite.
     */
    public void setVendor(FMUser vendor) {
        put("vendor", vendor);
    }

    public static ParseQuery<FavoriteVendor> getQuery() {
        ParseQuery<FavoriteVendor> query = ParseQuery.getQuery(FavoriteVendor.class);

        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        // The current user is read when the query is built, so the query must be built after
        // login.
        query.whereEqualTo("user", ParseUser.getCurrentUser());
        query.include("vendor");
        query.orderByDescending("createdAt");
        return query;
    }
}
