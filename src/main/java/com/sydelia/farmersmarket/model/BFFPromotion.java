/*
 * Maps the Parse class "BFFPromotion" to read-only accessors and to queries for active promotions.
 * basicQuery keeps only rows whose isGoing is true. The region and market queries narrow that by
 * exact languageRegion, and by market pointer as well.
 */
package com.sydelia.farmersmarket.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("BFFPromotion")
public class BFFPromotion extends ParseObject {

    public BFFPromotion() { }

    public String getTitle() {
        return getString("title");
    }

    public String getSummary() {
        return getString("summary");
    }

    public USDAMarket getTargetMarket() {
        return (USDAMarket)get("market");
    }

    public int getDiscountValue() {
        // Like the other int getters here, returns 0 when the field is unset.
        return getInt("discount");
    }

    public int getFullValue() {
        return getInt("fullValue");
    }

    public String getLanguageRegion() {
        return getString("languageRegion");
    }

    public int getTotal() {
        return getInt("total");
    }

    public static ParseQuery<BFFPromotion> basicQuery() {
        ParseQuery<BFFPromotion> query = ParseQuery.getQuery(BFFPromotion.class);
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);

        query.whereEqualTo("isGoing", true);

        return query;
    }

    public static ParseQuery<BFFPromotion> queryForRegion(String region) {
        ParseQuery<BFFPromotion> query = basicQuery();
        query.whereEqualTo("languageRegion",region);

        return query;
    }

    public static ParseQuery<BFFPromotion> queryForMarket(String region, USDAMarket market) {
        ParseQuery<BFFPromotion> query = basicQuery();
        query.whereEqualTo("languageRegion", region);
        // Both conditions must hold: a promotion for the same market in a different region is not
        // returned.
        query.whereEqualTo("market", market);

        return query;
    }



}
