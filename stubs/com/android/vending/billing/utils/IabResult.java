/*
 * Part of the in-app billing stand-in (the billing service can't be had here): the outcome of a
 * billing call.
 */
package com.android.vending.billing.utils;

public class IabResult {

    private final boolean success;
    private final String message;

    /**
     * Success is a flag here, not a response code.
     */
    public IabResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isFailure() {
        return !success;
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
