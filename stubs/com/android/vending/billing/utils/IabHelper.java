/*
 * Stand-in for the Play in-app billing helper (the billing service can't be had here). No store
 * is reached: setup succeeds, each queried SKU is listed with a price read from its last number,
 * nothing is owned and every purchase is refused as unpaid, unless a test's own call to
 * recordPurchase stands for a purchase the store holds. Answers come on the main thread.
 */
package com.android.vending.billing.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class IabHelper {

    /** Purchases the store holds, by SKU; empty unless a test records one. */
    private static final Map<String, Purchase> purchases = new LinkedHashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean setupDone = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: the store now holds a purchase of this SKU. */
    public static void recordPurchase(String sku, String orderId) {
        purchases.put(sku, new Purchase(sku, orderId));
    }

    /** For tests only: the store forgets every purchase. */
    public static void clearPurchases() {
        purchases.clear();
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        setupDone = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(true, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory();
        for (Purchase purchase : purchases.values()) {
            inventory.addPurchase(purchase);
        }
        if (querySkuDetails && moreSkus != null) {
            for (String sku : moreSkus) {
                // Unlike the store, the price comes from the SKU: "x.5" lists at "$5.00"; text
                // after the last dot that is no whole number throws NumberFormatException.
                long amount = Long.parseLong(sku.substring(sku.lastIndexOf('.') + 1));
                inventory.addSkuDetails(new SkuDetails(sku, String.format(Locale.US, "$%d.00", amount),
                        "Donation of " + amount));
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(true, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final boolean held = purchases.remove(purchase.getSku()) != null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, new IabResult(held,
                        held ? "Successful consume of sku " + purchase.getSku() : "Item not owned"));
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener) {
        launchPurchaseFlow(activity, sku, requestCode, listener, "");
    }

    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up.");
        }
        final Purchase purchase = purchases.get(sku);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(purchase != null
                        ? new IabResult(true, "Purchase successful.")
                        : new IabResult(false, "Purchase of " + sku + " refused: unpaid"), purchase);
            }
        });
    }

    /**
     * Always false, unlike the real helper, which claims and handles its own request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        setupDone = false;
    }
}
