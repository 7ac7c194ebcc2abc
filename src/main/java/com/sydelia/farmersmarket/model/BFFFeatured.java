/*
 * Maps the Parse class "Featured" to typed accessors and builds queries for published entries. The
 * title is read from the cityName field and the description from summary. Every query starts from
 * basicQuery, which filters on isPublished and includes the market and vendor pointers. This lets
 * getMarket and getVendor return filled objects without a second fetch.
 */
package com.sydelia.farmersmarket.model;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("Featured")
public class BFFFeatured extends ParseObject {

    public BFFFeatured() { }

    public String getTitle() {
        return getString("cityName");
    }

    public String getDescription() {
        return getString("summary");
    }

    public boolean getIsPublished() {
        return getBoolean("isPublished");
    }

    public void setIsPublished(Boolean isPublished) {
        put("isPublished", isPublished);
    }

    public ParseFile getPhotoFile() {
        return getParseFile("photo");
    }

    public void setPhotoFile(final ParseFile file) {
        put("photo", file);
    }

    public void setMarket(USDAMarket market) {
        put("market", market);
    }

    public USDAMarket getMarket() {
        return (USDAMarket) get("market");
    }

    public void setVendor(FMUser vendor) {
        put("vendor", vendor);
    }

    public FMUser getVendor() {
        return (FMUser) get("vendor");
    }

    public String getCountryCode() {
        return getString("countryCode");
    }


    public static ParseQuery<BFFFeatured> basicQuery() {
        ParseQuery<BFFFeatured> query = ParseQuery.getQuery(BFFFeatured.class);
        // With CACHE_THEN_NETWORK a callback may run twice, first with cached results and then
        // with fresh network results.
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);

        query.whereEqualTo("isPublished", true);
        query.include("market");
        query.include("vendor");

        return query;
    }

    public static ParseQuery<BFFFeatured> queryForGeoPoint(ParseGeoPoint point) {
        ParseQuery<BFFFeatured> query = basicQuery();
        // Keeps only entries whose geoPoint is within 15 miles of the given point, newest first.
        query.whereWithinMiles("geoPoint", point, 15.0);
        query.orderByDescending("createdAt");

        return query;
    }

    public static ParseQuery<BFFFeatured> queryForChina() {
        ParseQuery<BFFFeatured> query = basicQuery();
        // Matches the countryCode value exactly, so entries stored with another casing are not
        // returned.
        query.whereEqualTo("countryCode", "cn");

        query.orderByDescending("createdAt");

        return query;
    }

}
