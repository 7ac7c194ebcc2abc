/*
 * Models a seller's access record in the Parse class "Access": a pointer to the seller, a plan
 * code, an approval flag, and plan start and end dates. Plan validity is decided by comparing the
 * stored end date with the current time. Two helpers compute trial end dates from now, one adding
 * 90 days and the other three calendar months. Every query starts from getQuery, which keeps only
 * approved records and uses cached-then-network results.
 */
package com.sydelia.farmersmarket.model;

import com.parse.ParseACL;
import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.Calendar;
import java.util.Date;

@ParseClassName("Access")
public class FMAccess extends ParseObject {

    public FMAccess(){
        super();
    }

    public void setSeller(FMUser seller) {
        put("seller",seller);
    }

    public FMUser getSeller(){
        return (FMUser)get("seller");
    }

    public int getPlan(){
        return getInt("plan");
    }

    public void setPlan(int p) {
        put("plan", p);
    }

    public void setIsApproved(Boolean isApproved) {
        put("isApproved", isApproved);
    }

    public Boolean getIsApproved(){
        return getBoolean("isApproved");
    }

    /**
     * Adds exactly 90 days to the current time of day, for example 90 days from now at the same
     * clock time.
     */
    public static Date trialEndDate(){
        //get current date time with Calendar()
        Calendar cal = Calendar.getInstance();
        Date d = new Date();
        cal.setTime(d);
        cal.add(Calendar.DATE, 90);
        Date futureDate = cal.getTime();
        return futureDate;
    }

    /**
     * Plan codes stored in the plan field; an unset plan reads as 0, the same as PAYMENT_FREE.
     */
    public static final int PAYMENT_FREE = 0;
    public static final int PAYMENT_SILVER = 1;
    public static final int PAYMENT_GOLD = 2;
    public static final int PAYMENT_PLANTITUM = 3;

    public boolean shouldAskForUpgrade(){
        boolean flag = false;
        if(!isValidPlan()){
            switch (getPlan()){
                case PAYMENT_FREE:flag = false;
                    break;
                case PAYMENT_SILVER:
                    break;
                case PAYMENT_GOLD:
                    break;
                case PAYMENT_PLANTITUM:
                    break;
                default:
                    break;
            }
        }
        return flag;
    }

    enum PaymentType{
        PAYMENT_FREE,
        PAYMENT_SILVER,
        PAYMENT_GOLD,
        PAYMENT_PLANTITUM
    }

    public void setPlanStartDate(Date d){
        put("planStartDate", d);
    }

    public Date getPlanStartDate(){
        return (Date)get("planStartDate");
    }

    public void setPlanEndDate(Date d){
        put("planEndDate", d);
    }

    public Date getPlanEndDate(){
        return (Date)get("planEndDate");
    }


    /**
     * Requires planEndDate to be set. A plan whose end time equals the current millisecond still
     * counts as valid, because the comparison is >=.
     */
    public boolean isValidPlan(){
        boolean flag = false;
        long today = Calendar.getInstance().getTimeInMillis();

        long endDate = getPlanEndDate().getTime();
        if(endDate>=today) flag = true;
        return flag;
    }

    /**
     * Adds three calendar months, not a fixed number of days. Calendar clamps to the last day of
     * shorter months, so the span is between 89 and 92 days depending on the months crossed.
     */
    public Date freeTrailEndDate(){
        //get current date time with Calendar()
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.MONTH, 3);
        Date newDate = calendar.getTime();
        return newDate;
    }

    public static ParseQuery<FMAccess> getQuery() {
        ParseQuery<FMAccess> query = ParseQuery.getQuery(FMAccess.class);
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        query.whereEqualTo("isApproved", true);
        return query;
    }




    public static ParseQuery<FMAccess> queryForVendor(FMUser v) {
        ParseQuery<FMAccess> query = FMAccess.getQuery();
        query.whereEqualTo("seller", v);
        // Takes at most one approved record for the seller; which one is unspecified when several
        // exist, since no order is set.
        query.setLimit(1);
        return query;
    }

    public static ParseQuery<FMAccess> queryForMatchedVendorQuery(ParseQuery<ParseUser> matchedQuery) {
        ParseQuery<FMAccess> query = getQuery();
        query.whereEqualTo("isApproved", true);
        query.whereMatchesQuery("seller", matchedQuery);
        // Includes the seller so getSeller returns a filled user, and returns at most the 20
        // newest approved records.
        query.include("seller");
        query.orderByDescending("createdAt");
        query.setLimit(20);
        return query;
    }

    /**
     * A no-argument overload beside ParseObject's setACL(ParseACL); it builds a public read and
     * write ACL and passes it to that method.
     */
    public void setACL(){
        ParseACL acl = new ParseACL();
        acl.setPublicReadAccess(true);
        acl.setPublicWriteAccess(true);
        setACL(acl);
    }


}
