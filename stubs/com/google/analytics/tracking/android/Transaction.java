/*
 * Part of the analytics stand-in (the analytics service can't be had here): an e-commerce
 * transaction with its items, amounts in micros.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class Transaction {

    public final String orderId;
    public final long totalCostInMicros;
    public final List<Item> items = new ArrayList<>();
    public String affiliation;
    public long totalTaxInMicros;
    public long shippingCostInMicros;

    private Transaction(String orderId, long totalCostInMicros) {
        this.orderId = orderId;
        this.totalCostInMicros = totalCostInMicros;
    }

    public void addItem(Item item) {
        items.add(item);
    }

    public static class Builder {

        private final Transaction transaction;

        public Builder(String orderId, long totalCostInMicros) {
            transaction = new Transaction(orderId, totalCostInMicros);
        }

        public Builder setAffiliation(String affiliation) {
            transaction.affiliation = affiliation;
            return this;
        }

        public Builder setTotalTaxInMicros(long totalTaxInMicros) {
            transaction.totalTaxInMicros = totalTaxInMicros;
            return this;
        }

        public Builder setShippingCostInMicros(long shippingCostInMicros) {
            transaction.shippingCostInMicros = shippingCostInMicros;
            return this;
        }

        /**
         * This build returns the same Transaction object the Builder created, so setters called
         * after build still change it. The Google Analytics builder instead makes a new
         * Transaction on each build call.
         */
        public Transaction build() {
            return transaction;
        }
    }

    public static class Item {

        public final String sku;
        public final String name;
        public final long priceInMicros;
        public final long quantity;
        public String productCategory;

        private Item(String sku, String name, long priceInMicros, long quantity) {
            this.sku = sku;
            this.name = name;
            this.priceInMicros = priceInMicros;
            this.quantity = quantity;
        }

        public static class Builder {

            private final Item item;

            public Builder(String sku, String name, long priceInMicros, long quantity) {
                item = new Item(sku, name, priceInMicros, quantity);
            }

            public Builder setProductCategory(String productCategory) {
                item.productCategory = productCategory;
                return this;
            }

            public Item build() {
                return item;
            }
        }
    }
}
