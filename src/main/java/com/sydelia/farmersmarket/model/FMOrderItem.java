/*
 * Represents one line of an order, a product pointer and a quantity. Helpers price the line from
 * the product's unit price and print it as a single text row.
 */
package com.sydelia.farmersmarket.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Currency;
import java.util.Locale;

@ParseClassName("OrderItem")
public class FMOrderItem extends ParseObject {
    public void setQuantity(double quantity) {
        put("quantity", quantity);
    }
    public double getQuantity() {
        return getDouble("quantity");
    }
    /**
     * Computed on each call rather than stored, and it needs the product loaded; 1.5 times a unit
     * price of 2.0 gives 3.0.
     */
    public double getSubtotal() {
        return this.getQuantity() * this.getProduct().getUnitPrice();
    }

    public void setProduct(FMProduct product) {
        put("product", product);
    }

    public FMProduct getProduct() {
        return (FMProduct)get("product");
    }

    public static ParseQuery<FMOrderItem> basicQuery() {
        ParseQuery<FMOrderItem> query = ParseQuery.getQuery(FMOrderItem.class);
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        query.include("product");
        return query;
    }

    /**
     * Builds one newline-terminated row. With unit price 2.0, unit kg and quantity 1.5 it reads:
     * title, spaces, symbol 2.0/kg X 1.5 = symbol 3.0. The doubles are printed unrounded.
     */
    public String friendlyDescription() {
        Currency currency = Currency.getInstance(Locale.getDefault());
        return this.getProduct().getTitle() + "         "
                + this.getProduct().getFriendlyPrice() + " X " + this.getQuantity()
                + " = " + currency.getSymbol() + this.getSubtotal() + "\n";
    }
}
