/*
 * Records that a user flagged a USDAMarket, stored as a pair of user and market pointers, with a
 * plain query over all such reports.
 */
package com.sydelia.farmersmarket.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

/*
  @description: This report class is used when the user reported a market is wrong one.
 */
@ParseClassName("ReportedMarket")
public class FMReportedMarket extends ParseObject {
    public void setUser(FMUser user) {
        put("user", user);
    }
    public FMUser getUser() {
        return (FMUser)getParseUser("user");
    }
    public USDAMarket getMarket() {
        return (USDAMarket)get("market");
    }
    public void setMarket(USDAMarket market) {
        put("market", market);
    }




    /**
     * Has no filter or include, so it matches every report and leaves user and market as unfetched
     * pointers.
     */
    public static ParseQuery<FMReportedMarket> getQuery() {
        ParseQuery<FMReportedMarket> query = ParseQuery.getQuery(FMReportedMarket.class);
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        return query;
    }
}
