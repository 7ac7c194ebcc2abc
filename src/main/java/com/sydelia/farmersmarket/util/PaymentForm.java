package com.sydelia.farmersmarket.util;

/**
 * Card details for a payment; month and year are boxed Integers.
 */
public interface PaymentForm {
    public String getCardNumber();
    public Integer getExpMonth();
    public Integer getExpYear();
    public String getCvc();

}
