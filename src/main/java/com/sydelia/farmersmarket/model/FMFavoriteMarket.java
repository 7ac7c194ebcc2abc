/*
 * Links a user to a saved USDAMarket in the Parse class "FavoriteMarket". The setters write the
 * two pointers. getQuery applies no filter and uses cached-then-network results, so callers add
 * their own constraints, such as the user.
 */
package com.sydelia.farmersmarket.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("FavoriteMarket")
public class FMFavoriteMarket extends ParseObject {

    public FMFavoriteMarket(){
        super();
    }

    public void setUser(FMUser user) {
        put("user", user);
    }

    public FMUser getUser(){
        return (FMUser)getParseUser("user");
    }

    public USDAMarket getMarket() {
        // Returns the pointer as stored; unless the query includes "market" or the object is
        // fetched, its other fields are not loaded.
        return (USDAMarket)getParseObject("market");
    }

    public void setMarket(USDAMarket market) {
        put("market",market);
    }

    public static ParseQuery<FMFavoriteMarket> getQuery() {
        ParseQuery<FMFavoriteMarket> query = ParseQuery.getQuery(FMFavoriteMarket.class);
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        return query;
    }
}
