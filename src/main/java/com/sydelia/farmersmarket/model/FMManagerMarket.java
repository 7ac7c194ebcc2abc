/*
 * Maps a manager user to a USDAMarket, with a plan number and start and end dates, and builds
 * queries that find these links by manager or by market. Both filtered queries start from
 * getQuery, so they share its cache-then-network policy, and each adds the market pointer as an
 * include.
 */
package com.sydelia.farmersmarket.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.Date;

/*
  Links a manager to a USDA market for a plan running from a start date to an end date.
 */

@ParseClassName("ManagerMarket")
public class FMManagerMarket extends ParseObject {
    /**
     * Reads the cityName field, which no setter in this class writes.
     */
    public String getTitle() {return getString("cityName");}
    public void setManager(FMUser manager) {
        put("manager", manager);
    }
    public ParseUser getManager() {
        return (ParseUser)get("manager");
    }
    public void setMarket(USDAMarket market) {
        put("market", market);
    }
    public USDAMarket getMarket() {
        return (USDAMarket)get("market");
    }
    public void setStartDate(Date startDate) {
        put("startDate", startDate);
    }
    public Date getStartDate() {
        return getDate("startDate");
    }
    public void setEndDate(Date endDate) {
        put("endDate", endDate);
    }
    public Date getEndDate() {
        return getDate("endDate");
    }
    public void setPlan(int plan) {
        put("plan", plan);
    }
    public int getPlan() {
        return getInt("plan");
    }

    /**
     * With cache-then-network, a background find can deliver results twice: first from the local
     * cache, then from the server.
     */
    public static ParseQuery<FMManagerMarket> getQuery() {
        ParseQuery<FMManagerMarket> query = ParseQuery.getQuery(FMManagerMarket.class);
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        return query;
    }

    public static ParseQuery<FMManagerMarket> queryForManager(FMUser manager) {
        ParseQuery<FMManagerMarket> query = FMManagerMarket.getQuery();
        // Including market loads the linked USDAMarket in the same response, so getMarket can be
        // read without a second fetch.
        query.include("market");
        query.whereEqualTo("manager", manager);
        return query;
    }

    public static ParseQuery<FMManagerMarket> queryForMarket(USDAMarket market) {
        ParseQuery<FMManagerMarket> query = FMManagerMarket.getQuery();
        query.include("market");
        query.whereEqualTo("market", market);
        return query;
    }
}
