/*
 * Carries the new NoAds ownership state to EventBus subscribers.
 */
package com.tjeannin.alarm.events;

public class NoAdsOwnershipChangeEvent {

    public final boolean isNoAdsOwned;

    public NoAdsOwnershipChangeEvent(boolean isNoAdsOwned) {
        this.isNoAdsOwned = isNoAdsOwned;
    }
}
