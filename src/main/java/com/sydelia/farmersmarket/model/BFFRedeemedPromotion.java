/*
 * Records the link between a customer, a vendor and a BFFPromotion in the Parse class
 * "BFFRedeemedPromotion". Writes go through the three setters. basicQuery applies no filter, and
 * the two queries narrow it either to one promotion in a region or to one customer.
 */
package com.sydelia.farmersmarket.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("BFFRedeemedPromotion")
public class BFFRedeemedPromotion extends ParseObject {

    public BFFRedeemedPromotion() { }


    public void setCustomer(FMUser buyer) {
        put("customer", buyer);
    }

    public void setVendor(FMUser seller) {
        put("vendor", seller);
    }

    public void setPromotion(BFFPromotion promotion) {
        put("promotion", promotion);
    }


    public static ParseQuery<BFFRedeemedPromotion> basicQuery() {

        ParseQuery<BFFRedeemedPromotion> query = ParseQuery.getQuery(BFFRedeemedPromotion.class);
        // Cached results may be delivered before network results, so a callback can run twice.
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);

        return query;

    }

    public static ParseQuery<BFFRedeemedPromotion> queryForRegion(String region, BFFPromotion promotion) {
        ParseQuery<BFFRedeemedPromotion> query = basicQuery();
        query.whereEqualTo("languageRegion",region);
        query.whereEqualTo("promotion", promotion);

        return query;
    }

    public static ParseQuery<BFFRedeemedPromotion> queryForUser(FMUser customer) {
        ParseQuery<BFFRedeemedPromotion> query = basicQuery();
        // Returns every redemption by this customer, across all promotions and vendors.
        query.whereEqualTo("customer", customer);

        return query;
    }

}
