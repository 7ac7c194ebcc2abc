/*
 * Records that a user flagged a vendor, stored as two user pointers: the reporter and the vendor.
 * A plain query covers all such reports.
 */
package com.sydelia.farmersmarket.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

/*
  @description: This report class is used when user reported a vendor is wrong one.
 */
@ParseClassName("ReportedVendor")
public class FMReportedVendor extends ParseObject {
    public void setUser(FMUser user) {
        put("user", user);
    }
    public FMUser getUser() {
        return (FMUser)getParseUser("user");
    }
    public FMUser getVendor() {
        return (FMUser)get("vendor");
    }
    public void setVendor(FMUser vendor) {
        put("vendor", vendor);
    }

    /**
     * Has no filter or include, so every report matches and both user pointers stay unfetched.
     */
    public static ParseQuery<FMReportedVendor> getQuery() {
        ParseQuery<FMReportedVendor> query = ParseQuery.getQuery(FMReportedVendor.class);
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        return query;
    }
}
