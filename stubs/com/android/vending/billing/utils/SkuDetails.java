/*
 * Part of the in-app billing stand-in (the billing service can't be had here): a SKU's price and
 * title as the store lists them.
 */
package com.android.vending.billing.utils;

public class SkuDetails {

    private final String sku;
    private final String price;
    private final String title;

    SkuDetails(String sku, String price, String title) {
        this.sku = sku;
        this.price = price;
        this.title = title;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }
}
