/*
 * Maps the Parse "_User" class onto a typed user record that covers both shoppers and vendors,
 * with each accessor reading or writing one column through put, getString, getBoolean or get. Many
 * string getters turn an unset column into "" so callers can concatenate without null checks. The
 * static methods start from getQuery, which sets a cache-then-network policy, and then add vendor,
 * publication, market, type or distance constraints. Nothing is fetched until the caller runs the
 * returned query. The display helpers near the end combine those getters into names, addresses and
 * type lists, and they rely on the empty-string defaults.
 */
package com.sydelia.farmersmarket.model;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

@ParseClassName("_User")
public class FMUser extends ParseUser {
    /**
     * Sets a vendor status.
     */
    public void setIsVendor(boolean isVendor) {
        put("isVendor", isVendor);
    }

    /**
     * Gets the vendor status of this user.
     */
    public Boolean getIsVendor() {
        // getBoolean yields false for an unset column, and the boxed result is never null, so
        // callers such as marketsDescription can unbox it directly.
        return getBoolean("isVendor");
    }

    //sets if user is a admin account or not
    public void setIsAdmin(boolean isAdmin) {
        put("isAdmin", isAdmin);
    }

    //gets the status of admin from this user
    public Boolean getIsAdmin() {
        return getBoolean("isAdmin");
    }

    /**
     * Sets the gender of a user.
     */
    public void setGender(String gender) {
        put("gender", gender);
    }

    /**
     * Get the gender of the user;
     */
    public String getGender() {
        return getString("gender");
    }


    /**
     * Sets the picture URL of a user.
     */
    public void setPictureUrl(String pUrl) {
        put("pictureUrl", pUrl);
    }

    /**
     * Get the picture URL or null.
     */
    public String getPictureUrl() {
        return getString("pictureUrl");
    }


    /**
     * Gets the company of the user.
     */
    public String getCompany() {
        return getString("company");
    }

    /**
     * Retrieves the value of the email Verified field.
     */
    public Boolean getEmailVerified() {
        return getBoolean("emailVerified");
    }

    /**
     * Sets the name of a company.
     */
    public void setCompany(String name) {
        put("company", name);
    }

    public void setIsPublished(Boolean isPublished) {
        put("isPublished", isPublished);
    }

    public Boolean getIsPublished() {
        return getBoolean("isPublished");
    }
    public void setIsMarketVendor(Boolean isMarketVendor) {
        put("isMarketVendor", isMarketVendor);
    }

    public Boolean getIsMarketVendor() {
        return getBoolean("isMarketVendor");
    }

    /**
     * Reads the "icon" column, which setPhotoFile writes. The string pair getPhoto/setPhoto uses a
     * separate "photo" column.
     */
    public ParseFile getPhotoFile() {
        return getParseFile("icon");
    }

    public void setAvatarFile(ParseFile file) {
        put("avatar", file);
    }

    public ParseFile getAvatarFile() {
        return getParseFile("avatar");
    }

    public void setIsLinkedWeibo(Boolean isLinked){
        put("isLinkedWeibo", isLinked);
    }

    /**
     * Returns a primitive, unlike most boolean getters here; an unset column reads as false.
     */
    public boolean getIsLinkedWeibo(){
      return getBoolean("isLinkedWeibo");
    }

    public void setPhotoFile(ParseFile file) {
        put("icon", file);
    }
    public void setPhoto(String photo) {
        put("photo", photo);
    }

    public String getPhoto() {
        return getString("photo");
    }

    public void setName(String name) {
        put("name", name);
    }

    public String getName() {
        return getString("name");
    }

    /**
     * Overrides the ParseUser email accessors but reads and writes the "email" column directly
     * through put and getString.
     */
    @Override
    public void setEmail(String email) {
        put("email", email);
    }

    @Override
    public String getEmail() {
        return getString("email");
    }

    /**
     * Phone numbers live in the "phone1" column. getPhone can return null, which is why
     * readableContactInfo and getReadablePhoneNumber guard it.
     */
    public void setPhone(String phone) {
        put("phone1", phone);
    }

    public String getPhone() {
        return getString("phone1");
    }

    public void setCountry(String country) {
        put("country", country);
    }

    public String getCountry() {
        // An unset country reads as "". The website, description, name, contact and address
        // getters below follow the same pattern.
        return (getString("country") == null ? "" : getString("country"));
    }

    public void setCountryCode(String countryCode) {
        put("countryCode", countryCode);
    }

    public String getCountryCode() {
        return getString("countryCode");
    }

    public void setWebsite(String website) {
        put("website", website);
    }

    public String getWebsite() {
        return (getString("website") == null ? "" : getString("website"));
    }

    public String getDescription() {
        return (getString("desc") == null ? "" : getString("desc"));
    }

    public void setDescription(String description) {
        put("desc", description);
    }

    public void setPickupNote(String note) {
        put("pickupNote", note);
    }

    public String getPickupNote() {
        return getString("pickupNote");
    }

    /*
    types contain the type for the vendor
     */
    public void setTypes(ArrayList<String> types) {
        put("types", types);
    }

    public ArrayList<String> getTypes() {
        // Unchecked cast of the raw column value. It returns null when "types" was never set, and
        // getTypesString and getReadableTypes check for that case.
        return (ArrayList<String>) get("types");
    }
    /*
    markets retrieve vendor markets into this section
     */
    public void setMarkets(ArrayList<USDAMarket> markets) {
        put("markets", markets);
    }

    public ArrayList<USDAMarket> getMarkets() {
        // Unchecked cast of the stored market pointers; the result is null when the column is
        // unset.
        return (ArrayList<USDAMarket>) get("markets");
    }

    /**
     * Returns the number of linked markets as text, e.g. three markets give "3", and an unset markets
     * column gives "0". Users who are not market vendors get "".
     */
    public String marketsDescription() {
        String result = "";
        // A user who is not a market vendor skips the count entirely, which is what keeps the
        // result empty.
        if(getIsMarketVendor()) {
            ArrayList<USDAMarket> markets = getMarkets();
            result += markets == null ? 0 : markets.size();
        }
        return result;
    }

    /**
     * Sets the first name of the user.
     */
    public void setFirstName(String firstName) {
        put("firstName", firstName);
    }

    /**
     * Gets the first name of a user.
     */
    public String getFirstName() {
        return (getString("firstName") == null ? "" : getString("firstName"));
    }

    /**
     * Sets the last name of a user.
     */
    public void setLastName(String lastName) {
        put("lastName", lastName);
    }

    /**
     * Gets the last name of a user.
     */
    public String getLastName() {
        return (getString("lastName") == null ? "" : getString("lastName"));
    }

    /**
     * Gets the last name and first name concatenated.
     */
    public String getFriendlyName() {
        // Both name getters return "" for unset names, so two unset names give ", ". A last name
        // "B" and first name "A" give "B, A".
        if (getLastName() != null && getFirstName() != null)
            return getLastName() + ", " + getFirstName();
        else
            return "";
    }


    public void setContactName(String contactName) {
        put("contactName", contactName);
    }

    public String getContactName() {
        return (getString("contactName") == null ? "" : getString("contactName"));
    }

    public void setContactEmail(String contactEmail) {
        put("contactEmail", contactEmail);
    }

    public String getContactEmail() {
        return (getString("contactEmail") == null ? "" : getString("contactEmail"));
    }

    public void setAddress1(String address1) {
        put("addr1", address1);
    }

    public String getAddress1() {
        return (getString("addr1") == null ? "" : getString("addr1"));
    }

    public void setAddress2(String address2) {
        put("addr2", address2);
    }

    public String getAddress2() {
        return (getString("addr2") == null ? "" : getString("addr2"));
    }

    public void setCity(String city) {
        put("city", city);
    }

    public String getCity() {
        return (getString("city") == null ? "" : getString("city"));
    }

    public void setState(String state) {
        put("state", state);
    }

    public String getState() {
        return (getString("state") == null ? "" : getString("state"));
    }

    public void setIsMarketAdmin(boolean isMarketAdmin) {
        put("isMarketAdmin", isMarketAdmin);
    }


    public boolean getIsMarketAdmin() {
        return getBoolean("isMarketAdmin");
    }

    public void setZipcode(String zipcode) {
        put("zipcode", zipcode);
    }

    public String getZipcode() {
        return (getString("zipcode") == null ? "" : getString("zipcode"));
    }
    public String getReadableAddress() {
        // Builds three lines, for example "1 Main St", an empty line when addr2 is unset, then
        // "Town, ST 12345".
        return getAddress1() + "\n" + getAddress2() + "\n" + getCity() + ", " + getState() + " " + getZipcode();
    }

    public void setFacebookProfile(String fbProfile) {
        put("facebook_profile", fbProfile);
    }

    public String getFacebookProfile() {
        return getString("facebook_profile");
    }

    public void setTwitterHandle(String twitterHandle) {
        put("twitter_handle", twitterHandle);
    }

    public String getTwitterHandle() {
        return getString("twitter_handle");
    }


    public void setLocation(ParseGeoPoint point) {
        put("geoPoint", point);
    }

    public ParseGeoPoint getLocation() {
        // Cast of the raw "geoPoint" value, which is null when no location was saved.
        // queryForGeoPoint filters on this same column.
        return (ParseGeoPoint)get("geoPoint");
    }

    public void setVendorMessage(String msg) {
        put("message", msg);
    }

    public String getVendorMessage() {
        return (getString("message"));
    }


    /* ======================================================================== *
     * QUERIES                                                                  *
     * ======================================================================== */

    public static ParseQuery<ParseUser> getQuery() {
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        // CACHE_THEN_NETWORK makes Parse answer from the local cache first and then from the
        // server, so a find callback can run twice. Every query built from this method inherits
        // the policy.
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        return query;
    }

    public static ParseQuery<ParseUser> queryForCurrentUser() {
        ParseQuery<ParseUser> query = FMUser.getQuery();
        // Requires a logged-in user, because a null currentUser() would throw here.
        query.whereEqualTo("objectId", FMUser.currentUser().getObjectId());
        return query;
    }

    public static ParseQuery<ParseUser> getCustomQuery(String keyword) {
        ParseQuery<ParseUser> query = getQuery();
        // Substring match on the "desc" column, the one setDescription writes.
        query.whereContains("desc",keyword);
        return query;
    }

    //query for a markets vendors
    public static ParseQuery<ParseUser> getQueryForMatchedQuery(ParseQuery<USDAMarket> matchedQuery){
        ParseQuery<ParseUser> query = getQuery();
        // Keeps only published market vendors whose "markets" pointers match at least one market
        // from the given subquery, with the oldest accounts first.
        query.whereEqualTo("isMarketVendor", true);
        query.whereEqualTo("isPublished", true);
        query.whereMatchesQuery("markets", matchedQuery);
        query.orderByAscending("createdAt");
        return query;
    }
    // returns a query for a specific market
    public static ParseQuery<ParseUser> getQueryForMarket(USDAMarket market) {
        ParseQuery<ParseUser> query = getQuery();
        query.whereEqualTo("isMarketVendor", true);
        query.whereEqualTo("isPublished", true);
        // A one-element list with whereContainedIn keeps users whose "markets" array holds this
        // market. The include call makes the returned users carry fetched market objects rather
        // than bare pointers.
        List<USDAMarket> markets = new ArrayList<USDAMarket>();
        markets.add(market);
        query.whereContainedIn("markets", markets);
        query.include("markets");
        return query;
    }
    public static ParseQuery<ParseUser> getQueryForMatchedQuery(ParseQuery<USDAMarket> matchedQuery, String typeFilter){


        ParseQuery<ParseUser> query = getQueryForMatchedQuery(matchedQuery);
        // "All" in any letter case turns the type filter off. Any other value, such as "Honey",
        // keeps only users whose "types" array contains it. A null typeFilter throws here.
        if(!typeFilter.equalsIgnoreCase("All")) {
            List<String> typesList = new ArrayList<String>();
            typesList.add(typeFilter);
            query.whereContainedIn("types", typesList);
        }
        return query;
    }
    public static ParseQuery<ParseUser> queryForGeoPoint(ParseGeoPoint point, double kilometers) {
        // Distance search in kilometers on "geoPoint". It is limited to published users but,
        // unlike the market queries, not to market vendors.
        ParseQuery<ParseUser> query = getQuery();
        query.whereEqualTo("isPublished", true);
        query.whereWithinKilometers("geoPoint", point, kilometers);
        query.orderByAscending("createdAt");
        return query;
    }

    public static ParseQuery<ParseUser> queryForUId(String uid) {
        ParseQuery<ParseUser> query = getQuery();
        // Matches the "uid" column, not the Parse objectId.
        query.whereEqualTo("uid", uid);
        return query;
    }

    public static ParseQuery<ParseUser> queryForGeoPointWithFilter(ParseGeoPoint point, double kilometers, String typeFilter) {
        ParseQuery<ParseUser> query = queryForGeoPoint(point,kilometers);
        // Applies the same "All" rule as the market overload, on top of the radius query.
        if(!typeFilter.equalsIgnoreCase("All")) {
            List<String> typesList = new ArrayList<String>();
            typesList.add(typeFilter);
            query.whereContainedIn("types", typesList);
        }
        return query;
    }
    public String getTypesString() {
        // Gives space-separated type names with no trailing separator, or "" when the column is
        // unset.
        if(getTypes() != null)
            return concatStringsWSep(getTypes(), " ");
        else
            return "";

    }

    public static String concatStringsWSep(ArrayList<String> typeList, String sep) {
        StringBuilder sb = new StringBuilder();
        // The separator starts empty and is set after the first item, so it appears only between
        // items. ["Eggs", "Honey"] with " " gives "Eggs Honey", an empty list gives "", and a null
        // list throws.
        String sepNow = "";
        for (String type:typeList) {
            sb.append(sepNow).append(type);
            sepNow = sep;
        }
        return sb.toString();
    }

    public static FMUser currentUser() {
        // Casts the SDK's current user, which is null when nobody is logged in. The cast assumes
        // the SDK builds users as FMUser instances.
        return (FMUser)ParseUser.getCurrentUser();
    }

    public boolean needFullInfo(){
        // True when any of the seven contact fields is empty. TextUtils.isEmpty treats null and ""
        // alike, which matters for getPhone, the only getter here that can return null.
        if(TextUtils.isEmpty(getFirstName()) || TextUtils.isEmpty(getLastName()) || TextUtils.isEmpty(getPhone())
                || TextUtils.isEmpty(getAddress1()) || TextUtils.isEmpty(getCity()) || TextUtils.isEmpty(getState())
                || TextUtils.isEmpty(getZipcode())){
            return true;
        }
        return false;
    }

    public String readableContactInfo(){
        String contact= "";

        // Joins three parts with newlines: the friendly name, the phone (or an empty line when
        // none is set), then the multi-line address.
        contact += this.getFriendlyName() + "\n";
        contact += (this.getPhone() == null ? "" : this.getPhone()) + "\n";
        contact += this.getReadableAddress();
        return contact;
    }
    public String getReadableTypes(){
        String types = "";
        ArrayList<String> typesArray = this.getTypes();
        if(typesArray != null) {
            StringBuilder out = new StringBuilder();
            for (String type:typesArray) {
                // Each type is followed by a space, so ["Eggs", "Honey"] gives "Eggs Honey " with
                // a trailing space, unlike getTypesString.
                out.append(type + " ");
            }

            types = out.toString();
        }
        return types;
    }
    public String getReadablePhoneNumber(){
        String phone = "";
        // Formats the number with Android's PhoneNumberUtils; an unset phone yields "".
        if(this.getPhone() != null)
            phone += PhoneNumberUtils.formatNumber(this.getPhone());

        return phone;
    }

}
