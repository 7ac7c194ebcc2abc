/*
 * Maps the Parse class "Asset" and offers one query that returns all rows oldest first, with
 * cached results delivered before network results.
 */
package com.sydelia.farmersmarket.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("Asset")
public class FMAsset extends ParseObject {

    public FMAsset(){
        super();
    }


    public static ParseQuery<FMAsset> getQuery() {
        ParseQuery<FMAsset> query = new ParseQuery<FMAsset>(FMAsset.class);
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        query.addAscendingOrder("createdAt");
        return query;
    }


}
