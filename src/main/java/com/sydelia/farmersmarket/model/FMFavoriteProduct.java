/*
 * Stores one user's favorite product as a row that links a user pointer to a product pointer. It
 * also builds the query that lists the current user's favorites, newest first, with each product
 * loaded.
 */
package com.sydelia.farmersmarket.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("FavoriteProduct")
public class FMFavoriteProduct extends ParseObject {
    public void setUser(FMUser user) {
        put("user", user);
    }
    public FMUser getUser() {
        return (FMUser)getParseUser("user");
    }
    public FMProduct getProduct() {
        return (FMProduct)getParseObject("product");
    }
    public void setProduct(FMProduct product) {
        put("product", product);
    }
    /**
     * The current user is read when the query is built, so the filter keeps that user even if the
     * login changes later.
     */
    public static ParseQuery<FMFavoriteProduct> getQuery() {
        ParseQuery<FMFavoriteProduct> query = ParseQuery.getQuery(FMFavoriteProduct.class);
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        query.whereEqualTo("user", FMUser.getCurrentUser());
        query.include("product");
        query.orderByDescending("createdAt");
        return query;
    }
}
