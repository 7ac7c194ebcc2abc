/*
 * Records that a user flagged a product, stored as a pair of user and product pointers, with a
 * plain query over all such reports.
 */
package com.sydelia.farmersmarket.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

/*
  @description: This report class is used when user reported a product is wrong one.
 */
@ParseClassName("ReportedProduct")
public class FMReportedProduct extends ParseObject {
    public void setUser(FMUser user) {
        put("user", user);
    }
    public FMUser getUser() {
        return (FMUser)getParseUser("user");
    }
    public FMProduct getProduct() {
        return (FMProduct)get("product");
    }
    public void setProduct(FMProduct product) {
        put("product", product);
    }

    /**
     * Has no filter or include, so it matches every report and leaves user and product as
     * unfetched pointers.
     */
    public static ParseQuery<FMReportedProduct> getQuery() {
        ParseQuery<FMReportedProduct> query = ParseQuery.getQuery(FMReportedProduct.class);
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        return query;
    }
}
