/*
 * Wraps the Parse class "BFFVendor" with typed get/set pairs for a vendor's profile, contact data,
 * address, social handles, location and market list. Several accessors store under a different key
 * than their name: phone uses phone1, description uses desc, and the photo file uses icon. The
 * static queries either list all vendors, match by email substring, or find published vendors
 * linked to any market returned by a given market query, oldest first. A few helpers turn the
 * stored fields into display strings.
 */
package com.sydelia.farmersmarket.model;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;

@ParseClassName("BFFVendor")
public class BFFVendor extends ParseObject {


    public BFFVendor(){
        super();
    }

    public void setIsVendor(boolean isVendor) {
        put("isVendor", isVendor);
    }

    public Boolean getIsVendor(){
        // Parse returns false for an unset field, so the boxed result is never null here.
        return getBoolean("isVendor");
    }

    public void setIsAdmin(boolean isAdmin) {
        put("isAdmin", isAdmin);
    }

    public Boolean getIsAdmin(){
        return getBoolean("isAdmin");
    }

    public void setGender(String gender) {
        put("gender",gender);
    }

    public String getGender(){
        return getString("gender");
    }

    public void setPictureUrl(String pUrl) {
        put("pictureUrl",pUrl);
    }

    public String getPictureUrl(){
        return getString("pictureUrl");
    }

    public String getCompany(){
        return getString("company");
    }
    public Boolean getEmailVerified(){
        return getBoolean("emailVerified");
    }
    public void setCompany(String name){
        put("company",name);
    }

    public void setIsPublished(Boolean isPublished) {
        put("isPublished",isPublished);
    }

    public Boolean getIsPublished(){
        return getBoolean("isPublished");
    }

    public void setIsMarketVendor(Boolean isMarketVendor){
        put("isMarketVendor", isMarketVendor);
    }

    public Boolean getIsMarketVendor() {
        return getBoolean("isMarketVendor");
    }

    public ParseFile getPhotoFile() {
        // The file lives under icon, while setPhoto and getPhoto use a separate string field named
        // photo.
        return getParseFile("icon");
    }

    public void setPhotoFile(final ParseFile file) {
        put("icon", file);
    }

    public void setPhoto(String photo) {
        put("photo", photo);
    }

    public String getPhoto() { return getString("photo"); }

    public void setName(String name) {
        put("name", name);
    }

    public String getName() {
        return getString("name");
    }

    public void setEmail(String email) {
        put("email", email);
    }

    public String getEmail() {
        return getString("email");
    }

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
        return getString("country");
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
        return getString("website");
    }

    public String getDescription() {
        return getString("desc");
    }

    public void setDescription(String description) {
        put("desc", description);
    }


    public void setTypes(ArrayList<String> types) {
        put("types", types);
    }

    public ArrayList<String> getTypes() {
        // Unchecked cast: it assumes the stored list holds only strings, and it is null when types
        // was never set.
        return (ArrayList<String>)get("types");
    }

    public void setMarkets(ArrayList<USDAMarket> markets) {
        put("markets", markets);
    }


    public ArrayList<USDAMarket> getMarkets() {
        return (ArrayList<USDAMarket>) get("markets");
    }

    public String marketsDescription() {
        // Counts the linked markets; an unset list reads as 0, giving "Belong to 0 markets", and
        // three markets give "Belong to 3 markets".
        return "Belong to " + (getMarkets() == null ? 0 : getMarkets().size()) + " markets";
    }

    public void setFirstName(String firstName){
        put("firstName",firstName);
    }
    public String getFirstName(){
        return getString("firstName");
    }
    public void setLastName(String lastName){
        put("lastName",lastName);
    }
    public String getLastName(){
        return getString("lastName");
    }

    public void setContactName(String contactName) {
        put("contactName", contactName);
    }

    public String getContactName(){
        return getString("contactName");
    }

    public void setContactEmail(String contactEmail) {
        put("contactEmail", contactEmail);
    }

    public String getContactEmail(){
        return getString("contactEmail");
    }

    public void setAddress1(String address1) {
        put("addr1", address1);
    }

    public String getAddress1(){
        return getString("addr1");
    }

    public void setAddress2(String address2) {
        put("addr2", address2);
    }

    public String getAddress2(){
        return getString("addr2");
    }

    public void setCity(String city) {
        put("city", city);
    }

    public String getCity(){
        return getString("city");
    }

    public void setState(String state) {
        put("state", state);
    }

    public String getState(){
        return getString("state");
    }

    public void setZipcode(String zipcode) {
        put("zipcode", zipcode);
    }

    public String getZipcode(){
        return getString("zipcode");
    }

    public String getReadableAddress() {
        // Joins the parts with fixed separators; for example addr1 "1 Main St", addr2 "Suite 2",
        // city "Springfield", state "TX" and zipcode "78701" give "1 Main St Suite 2, Springfield,
        // TX 78701".
        return getAddress1() + " " + getAddress2() + ", " + getCity() + ", " + getState() + " " + getZipcode();
    }

    public void setFacebookProfile(String profile) {
        put("facebook_profile", profile);
    }

    public String getFacebookProfile() {
        return getString("facebook_profile");
    }

    public void setTwitterHandle(String handle) {
        put("twitter_handle", handle);
    }

    public String getTwitterHandle() {
        return getString("twitter_handle");
    }

    public void setLocation(ParseGeoPoint point) {
        put("geoPoint", point);
    }

    public ParseGeoPoint getLocation() {
        return (ParseGeoPoint)get("geoPoint");
    }

    public static ParseQuery<BFFVendor> getQuery() {
        ParseQuery<BFFVendor> query = ParseQuery.getQuery(BFFVendor.class);
        return query;
    }

    public static ParseQuery<BFFVendor> queryWithEmail(String keyword) {
        ParseQuery<BFFVendor> query = ParseQuery.getQuery(BFFVendor.class);
        // A substring match on email, so a keyword such as "farm" matches any email containing it.
        query.whereContains("email", keyword);
        return query;
    }

    /**
     * For an array of pointers, Parse matches a vendor when any entry in markets is returned by
     * matchedQuery; only published vendors are kept, oldest first.
     */
    public static ParseQuery<BFFVendor> getQueryForMatchedQuery(ParseQuery<USDAMarket> matchedQuery) {
        ParseQuery<BFFVendor> query = getQuery();
        query.whereEqualTo("isPublished",true);
        query.whereMatchesQuery("markets", matchedQuery);
        query.orderByAscending("createdAt");
        return query;
    }

    public String getTypesString() {

        // The null check is needed because concatStringsWSep iterates its list directly; an unset
        // types field yields "".
        return getTypes()!=null?concatStringsWSep(getTypes()," "):"";
    }

    /**
     * Puts the separator only between items by appending the previous delimiter before each item:
     * ["Fruit","Eggs"] with " " gives "Fruit Eggs", one item gives just that item, and an empty
     * list gives "".
     */
    public static String concatStringsWSep(ArrayList<String> types, String sep) {
        StringBuilder sb = new StringBuilder();
        String loopDelim = "";
        for(String s : types) {
            sb.append(loopDelim);
            sb.append(s);
            loopDelim = sep;
        }

        return sb.toString();
    }


}
