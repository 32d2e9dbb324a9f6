/*
 * Keeps the stored NoAds ownership flag in step with the billing service and announces any change
 * over EventBus. The constructor starts IabHelper setup asynchronously. If setup succeeds, it
 * queries the inventory and compares ownership with the value in PreferencesFacade, then stores
 * the new value and posts an event only when the two differ. launchNoAdsPurchaseFlow records a
 * successful purchase and posts an event. If the helper is not ready, that launch throws
 * IllegalStateException, which is caught and logged.
 */
package com.tjeannin.alarm.facades;

import android.app.Activity;
import android.content.Context;

import com.android.vending.billing.utils.IabHelper;
import com.android.vending.billing.utils.IabResult;
import com.android.vending.billing.utils.Inventory;
import com.android.vending.billing.utils.Purchase;
import com.tjeannin.alarm.events.NoAdsOwnershipChangeEvent;

import org.greenrobot.eventbus.EventBus;

public class InAppBillingFacade {

    private static final String TAG = InAppBillingFacade.class.getSimpleName();

    private static final String SKU_NO_ADS = "com.tjeannin.alarm.no_ads";
    private IabHelper helper;

    public InAppBillingFacade(final Context context) {

        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        helper = new IabHelper(context, base64EncodedPublicKey);
        helper.enableDebugLogging(LogFacade.LOGS);

        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess() && helper != null) {
                    helper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            if (result.isSuccess()) {
                                // Owned means the inventory holds a purchase for the NoAds SKU.
                                boolean nowOwned = (inventory.getPurchase(SKU_NO_ADS) != null);
                                boolean beforeOwned = PreferencesFacade.isNoAdsOwned(context);
                                LogFacade.i(TAG,"Current NoAds is " + nowOwned + " and storage NoAds is " + beforeOwned);
                                // For example, a stored false with a current true saves true and
                                // posts an event carrying true; equal values post nothing.
                                if (beforeOwned != nowOwned) {
                                    PreferencesFacade.setNoAdsOwned(context, nowOwned);
                                    LogFacade.d(TAG, "Sending " + NoAdsOwnershipChangeEvent.class.getSimpleName() + " with " + nowOwned);
                                    EventBus.getDefault().post(new NoAdsOwnershipChangeEvent(nowOwned));
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    public void launchNoAdsPurchaseFlow(final Activity activity) {
        if (helper != null) {
            try {
                helper.launchPurchaseFlow(activity, SKU_NO_ADS, 10001, new IabHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                        // Checking isSuccess first means the purchase's SKU is read only when the
                        // flow succeeded.
                        if (result.isSuccess() && purchase.getSku().equals(SKU_NO_ADS)) {
                            // Unlike the inventory check, this stores and posts even if ownership
                            // was already stored as true.
                            PreferencesFacade.setNoAdsOwned(activity, true);
                            LogFacade.d(TAG, "Sending " + NoAdsOwnershipChangeEvent.class.getSimpleName() + " with true");
                            EventBus.getDefault().post(new NoAdsOwnershipChangeEvent(true));
                        }
                    }
                });
            } catch (IllegalStateException ex) {
                // Reached when the purchase flow is launched before setup has finished; the call
                // is then dropped.
                LogFacade.w(TAG, "Cannot launch no ads purchase flow, IabHelper is not ready yet");
            }
        }
    }
}
