/*
 * Holds an order between a customer and a vendor: its status, type, note, order number, a list of
 * order items and a stored total computed from them. The static query builders all start from
 * basicQuery, which loads the customer, the vendor and each item's product. They then add
 * customer, vendor and status filters on top. Display helpers turn the last-update time and the
 * total into strings.
 */
package com.sydelia.farmersmarket.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

@ParseClassName("Order")
public class FMOrder extends ParseObject {
    /**
     * Status codes kept in orderStatus; the made-order queries treat ORDER_NOT_MADE (0) as a saved
     * draft and skip it.
     */
    public static int ORDER_NOT_MADE = 0; //customer saved order but haven't made order yet.
    public static int ORDER_MADE = 1; //customer made order succesfully.
    public static int ORDER_RECEIVED = 2; //vendor received order from customer.
    public static int ORDER_CANCELLED =3; //order is cancelled.
    public static int ORDER_PREPARED = 4; //order is prepared and waiting for customer.
    public static int ORDER_FULLFILLED = 5; //customer received products.
    public static int ORDER_REFUNDED = 6; //order is refunded.

    /**
     * Codes for orderType. They overlap numerically with the status codes, so the field being read
     * decides the meaning.
     */
    public static int ORDER_RESERVATION = 0;
    public static int ORDER_PURCHASE = 1;

    public void setOrderStatus(int newStatus) {
        put("orderStatus", newStatus);
    }
    public int getOrderStatus() {
        return getInt("orderStatus");
    }
    public void setCustomer(FMUser customer) {
        put("customer", customer);
    }
    public FMUser getCustomer() {
        return (FMUser)get("customer");
    }
    public FMUser getVendor() {return (FMUser)get("vendor");}
    public void setVendor(FMUser vendor) {put("vendor", vendor);}

    /**
     * Sums quantity times the product's unit price over the current order items and stores the
     * result. It must run after setOrderItems, with each product loaded. Items of 2 at 3.5 and 1
     * at 4.0 store 11.0. The stored value is not recomputed when the items change later.
     */
    public void setTotalAmount() {
        double total = 0;
        for(FMOrderItem item : getOrderItems()) {
            total = total + (item.getQuantity() * item.getProduct().getUnitPrice());
        }
        put("totalAmount" , total);
    }
    public void setOrderType(int type) {
        put("orderType", type);
    }
    public int getOrderType() {
        return getInt("orderType");
    }

    public double getTotalAmount() {
        return getDouble("totalAmount");
    }
    public String getNote() {
        return getString("note");
    }
    public void setNote(String note) {
        put("note", note);
    }
    public ArrayList<FMOrderItem> getOrderItems() {
        return (ArrayList<FMOrderItem>)get("orderItems");
    }
    public long getOrderNo() {
        return getLong("orderNo");
    }
    public void setOrderNo(Long orderNo) {
        this.put("orderNo", orderNo);
    }

    public void setOrderItems(ArrayList<FMOrderItem> orderItems) {
        put("orderItems", orderItems);
    }

    public static ParseQuery<FMOrder> basicQuery() {
        ParseQuery<FMOrder> query = ParseQuery.getQuery(FMOrder.class);
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        query.include("customer");
        query.include("vendor");
        // The dotted path loads each entry in orderItems and the product behind it, which
        // setTotalAmount and getSubtotal rely on.
        query.include("orderItems.product");
        query.orderByDescending("createdAt");
        return query;
    }

    public static ParseQuery<FMOrder> queryForCustomer(FMUser customer) {
        ParseQuery<FMOrder> query = FMOrder.basicQuery();
        query.whereEqualTo("customer", customer);
        return query;
    }
    public static ParseQuery<FMOrder> queryForCustomerWithMadeOrder(FMUser customer) {
        ParseQuery<FMOrder> query = FMOrder.queryForCustomer(customer);
        // Keeps every status except ORDER_NOT_MADE, so cancelled and refunded orders are still
        // returned.
        query.whereNotEqualTo("orderStatus", FMOrder.ORDER_NOT_MADE);
        return query;
    }
    public static ParseQuery<FMOrder> queryForCustomerWithAllOrder(FMUser customer) {
        ParseQuery<FMOrder> query = FMOrder.queryForCustomer(customer);
        return query;
    }

    /**
     * Filters by customer, vendor and one exact status. For example, passing ORDER_NOT_MADE
     * returns that customer's unsent orders for the vendor.
     */
    public static ParseQuery<FMOrder> queryForCustomerForVendorWithStatus(FMUser customer, FMUser vendor, int status) {
        ParseQuery<FMOrder> query = FMOrder.queryForCustomer(customer);
        query.whereEqualTo("orderStatus", status);
        query.whereEqualTo("vendor", vendor);
        return query;
    }


    public static ParseQuery<FMOrder> queryForVendor(FMUser vendor) {
        ParseQuery<FMOrder> query = FMOrder.basicQuery();
        query.whereEqualTo("vendor", vendor);
        return query;
    }
    public static ParseQuery<FMOrder> queryForVendorWithStatus(FMUser vendor, int status) {
        ParseQuery<FMOrder> query = FMOrder.queryForVendor(vendor);
        query.whereEqualTo("orderStatus", status);
        return query;
    }

    public static ParseQuery<FMOrder> queryForVendorWithMadeOrder(FMUser vendor) {
        ParseQuery<FMOrder> query = FMOrder.queryForVendor(vendor);
        query.whereNotEqualTo("orderStatus", FMOrder.ORDER_NOT_MADE);
        return query;
    }

    /**
     * Formats updatedAt, not createdAt, as year-month-day then hours:minutes on a 24-hour clock.
     * updatedAt is only set once the order has been saved.
     */
    public String readableDateFormat() {
        String myFormat = "yyyy-MM-dd HH:mm" ;
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        return String.format("%s", sdf.format(getUpdatedAt()));
    }

    /**
     * The symbol comes from the device's default locale rather than from the order, and the amount
     * is rounded to two decimals, so a total of 11.0 shows as the symbol followed by 11.00.
     */
    public String readableTotalAmount(){
        Currency currency = Currency.getInstance(Locale.getDefault());
        return  currency.getSymbol() + String.format("%.2f", this.getTotalAmount());
    }
}
