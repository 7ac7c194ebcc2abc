/*
 * Stores a customer's reservation of a vendor's product, with quantity, note, status and total
 * price fields. Both filtered queries start from getQuery, which loads customer, vendor and
 * product and sorts newest first.
 */
package com.sydelia.farmersmarket.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

/*
  @description: this is used as a reservation of products.
 */
@ParseClassName("Reservation")
public class FMReservation extends ParseObject {
    public double getQuantity() {return getDouble("quantity");}
    public void setQuantity(double q) {put("quantity", q);}
    public String getNote() {return getString("note");}
    public void setNote(String note) {put("note", note);}
    public FMUser getCustomer() {
        return (FMUser)get("customer");
    }
    public void setCustomer(FMUser customer) {put("customer", customer);}
    /**
     * The status is a bare int; this class defines no codes for it.
     */
    public void setStatus(int status) {put("status", status);}
    public int getStatus() {return getInt("status");}
    /**
     * totalPrice is whatever the caller passes; nothing here derives it from quantity and the
     * product's unit price.
     */
    public void setTotalPrice(Double price) {put("totalPrice", price);}
    public double getTotalPrice() {return getDouble("totalPrice");}
    public void setProduct(FMProduct product) {put("product", product);}
    public FMProduct getProduct() {return (FMProduct)get("product");}
    public FMUser getVendor() {return (FMUser)get("vendor");}
    public void setVendor(FMUser vendor) {put("vendor", vendor);}


    public static ParseQuery<FMReservation> getQuery() {
        ParseQuery<FMReservation> query = ParseQuery.getQuery(FMReservation.class);
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        // Including the three pointers lets getCustomer, getVendor and getProduct return loaded
        // objects from one query.
        query.include("customer");
        query.include("vendor");
        query.include("product");
        query.orderByDescending("createdAt");
        return query;
    }

    /**
     * Takes a ParseUser rather than an FMUser, so any user object can be passed as the vendor
     * filter.
     */
    public static ParseQuery<FMReservation> queryForVendor(ParseUser vendor) {
        ParseQuery<FMReservation> query = getQuery();
        query.whereEqualTo("vendor", vendor);
        return query;
    }

    public static ParseQuery<FMReservation> queryForCustomer(ParseUser customer) {
        ParseQuery<FMReservation> query = getQuery();
        query.whereEqualTo("customer", customer);
        return query;
    }
}
