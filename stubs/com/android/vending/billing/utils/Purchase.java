/*
 * Part of the in-app billing stand-in (the billing service can't be had here): one purchase.
 */
package com.android.vending.billing.utils;

public class Purchase {

    private final String sku;
    private final String orderId;

    Purchase(String sku, String orderId) {
        this.sku = sku;
        this.orderId = orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    @Override
    public String toString() {
        return "Purchase " + orderId + " of " + sku;
    }
}
