/*
 * Stores a saved payment card's display data in the Parse class "CreditCard": owner, expiry month
 * and year, last four digits, card type and the Stripe customer id. setDefaultACL limits the card
 * to the current user. basicQuery returns only the current user's cards, newest first. The
 * readable helpers format the stored fields for display.
 */
package com.sydelia.farmersmarket.model;

import com.parse.ParseACL;
import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("CreditCard")
public class FMCreditCard extends ParseObject {
    public FMCreditCard() {
        super();
    }

    public void setOwner(FMUser owner) {
        put("owner", owner);
    }

    public FMUser getOwner(){
        return (FMUser)getParseUser("owner");
    }

    public void setExpirationMonth(int month) {
        put("expirationMonth", month);
    }

    public int getExpirationMonth(){
        return getInt("expirationMonth");
    }

    public void setExpirationYear(int year) {
        put("expirationYear", year);
    }

    public int getExpirationYear() {
        return getInt("expirationYear");
    }

    public void setLastFourDigit(String lastFour) {
        put("lastFour", lastFour);
    }

    public String getLastFourDigit() {
        return getString("lastFour");
    }


    public void setCreditCardType(String type) {
        put("type", type);
    }

    public String getCreditCardType(){
        return getString("type");
    }

    public void setStripeCustomerId(String customerId) {
        put("stripeCustomerId", customerId);
    }

    public String getStripeCustomerId() {
        return getString("stripeCustomerId");
    }


    /**
     * Replaces any earlier ACL, giving read and write only to the user logged in when this runs;
     * call it before saving.
     */
    public void setDefaultACL() {
        ParseACL acl = new ParseACL();
        acl.setReadAccess(FMUser.currentUser(), true); // only allow current registered user to read
        acl.setWriteAccess(FMUser.currentUser(), true);
        setACL(acl);
    }

    public static ParseQuery<FMCreditCard> basicQuery() {
        ParseQuery<FMCreditCard> query = ParseQuery.getQuery(FMCreditCard.class);
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        // Filters on the user who is current when the query is built, so a query built before a
        // login change keeps the earlier user.
        query.whereEqualTo("owner", FMUser.currentUser());
        query.orderByDescending("createdAt");
        return query;
    }


    public String readableCreditCard() {
        // Shows only the stored last four digits behind a fixed mask, for example lastFour "1234"
        // gives the type followed by " ####-####-####-1234".
        return getCreditCardType() + " ####-####-####-" + getLastFourDigit();
    }

    public String readableExpirationDate() {
        // Joins the numbers without zero padding, so month 3 is shown as "3/" followed by the year
        // as stored.
        return getExpirationMonth() + "/" + getExpirationYear();
    }





}
