/*
 * Tracks a refund request against an order with a status code, and can lock itself with a
 * restrictive ACL.
 */
package com.sydelia.farmersmarket.model;

import com.parse.ParseACL;
import com.parse.ParseClassName;
import com.parse.ParseObject;

/*
  @description: Refund tracking entry for an order.
 */
@ParseClassName("RequestRefund")
public class FMRequestRefund extends ParseObject {
    public static int REFUND_REQUEST_RECEIVED = 0; //vendor receives refund request.
    public static int REFUND_REQUEST_FINISHED = 1; //vendor closed refund request.

    public void setOrder(FMOrder order) {
        put("order", order);
    }
    public void setRefundStatus(int refundStatus) { put("refundStatus", refundStatus); }
    /**
     * An ACL with no entries and public access off lets no user read or write the entry, so only
     * master-key requests reach it. Call it before saving.
     */
    public void setDefaultACL() {
        ParseACL refundRequestACL = new ParseACL();
        refundRequestACL.setPublicWriteAccess(false);
        refundRequestACL.setPublicReadAccess(false);
        this.setACL(refundRequestACL);
    }

}
