/*
 * Part of the analytics stand-in (the analytics service can't be had here): records the
 * transactions it is sent.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class Tracker {

    public final List<Transaction> sentTransactions = new ArrayList<>();

    public void sendTransaction(Transaction transaction) {
        sentTransactions.add(transaction);
    }
}
