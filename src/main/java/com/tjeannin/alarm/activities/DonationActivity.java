package com.tjeannin.alarm.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.vending.billing.utils.IabHelper;
import com.android.vending.billing.utils.IabResult;
import com.android.vending.billing.utils.Inventory;
import com.android.vending.billing.utils.Purchase;
import com.android.vending.billing.utils.SkuDetails;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Transaction;
import com.tjeannin.alarm.R;
import com.tjeannin.alarm.facades.LogFacade;
import com.tjeannin.alarm.helpers.AbTestingHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lets the user donate through in-app billing.
 */
public class DonationActivity extends AnalyticsActivity implements View.OnClickListener {

    protected static final String TAG = "DonationActivity";
    protected static final int RC_REQUEST = 10001;

    private static final String BASE64_ENCODED_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqy2EwS8taBtz4qR76+Se6OnlMHYWq8zPHYhjR8BnSwaXRzBCDJ0Mb+i+9LiMeRWiLs5uu/cATmtXNnv+kbucb9ht8UjSPS0ZOmT6wXN6ZWtOUMaGLBh4R/ryxHFEurs3O9j/uNOe8SXUePmr3UNU2y/2g+xgB6k5m1hlCUcyA4xdScbuHNWRM7DgY0vC11OLJt65ffBZY2nDPFZN3KmzFwcZM9nJK+KhsvceGWluF38ZQXk8mxlbQVgwA44BS17djEWCwSwFcaO5zMezsgi6Saqwld2IN91JxbHYLO3bKVPNBcTn5G6xavIt4oHCWssQ8+5lFWKqc4voeiWjD3irBwIDAQAB";
    private static final String[] AB_TESTING_CATEGORIES = {"Smile donate picture", "Desk donate picture"};
    private static final String[] AVAILABLE_SKUS = {"com.tjeannin.alarm.donation.1", "com.tjeannin.alarm.donation.2", "com.tjeannin.alarm.donation.3",
            "com.tjeannin.alarm.donation.5", "com.tjeannin.alarm.donation.10", "com.tjeannin.alarm.donation.20", "com.tjeannin.alarm.donation.30",
            "com.tjeannin.alarm.donation.50", "com.tjeannin.alarm.donation.100"};

    // The helper object
    private IabHelper mHelper;
    // The inventory we're going to use to find out which donations the user has made.
    private Inventory mInventory;
    // UI elements.
    private Spinner mChoiceSpinner;
    private Button mDonateButton;

    // Listener that's called when we finish querying items from the server.
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            LogFacade.d(TAG, "Query inventory finished.");
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            LogFacade.d(TAG, "Query inventory was successful.");
            mInventory = inventory;

            // Check for items we own.
            for (String sku : mInventory.getAllOwnedSkus()) {
                Purchase premiumPurchase = mInventory.getPurchase(sku);
                if (premiumPurchase != null) {
                    LogFacade.d(TAG, "We have a donation. Consuming it.");
                    // Default behavior - purchased items should be able to be bought
                    // again.
                    mHelper.consumeAsync(premiumPurchase, mConsumeFinishedListener);
                }
            }

            List<String> spinnerArray = new ArrayList<String>();
            for (String sku : AVAILABLE_SKUS) {
                // The spinner lists prices in the same order as AVAILABLE_SKUS; getSkuFromPrice
                // later maps the chosen price back to a SKU by matching the price text.
                spinnerArray.add(mInventory.getSkuDetails(sku).getPrice());
            }

            // Only reached when AVAILABLE_SKUS yields no entries; then the button stays disabled.
            if (spinnerArray.size() == 0) {
                complain("No donation SKU found");
            } else {
                mChoiceSpinner.setAdapter(new ArrayAdapter<String>(DonationActivity.this,
                        android.R.layout.simple_spinner_dropdown_item, spinnerArray.toArray(new String[spinnerArray.size()])));
                // The button is only enabled once prices are loaded, so onClick always has an
                // adapter and an inventory to read.
                enableDonateButton(true);
            }
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            LogFacade.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
                // Tracking runs only after a successful consume, so a donation is counted once.
                trackDonation(purchase);
                // show a message to the user that we are grateful about his donnation.
                AlertDialog.Builder builder = new AlertDialog.Builder(DonationActivity.this);
                builder.setMessage(getString(R.string.donation_thank_you));
                builder.setNeutralButton("OK", null);
                builder.create().show();
            } else {
                complain("Error while consuming: " + result);
            }
            enableDonateButton(true);
            LogFacade.d(TAG, "End consumption flow.");
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            LogFacade.d(TAG, "Donate finished: " + result + ", purchase: " + purchase);
            if (result.isFailure()) {
                complain("Error donating: " + result);
                enableDonateButton(true);
                return;
            } else {
                LogFacade.d(TAG, "Donation successful. Starting donation consumption.");
                // A successful donation is consumed at once so it stays repeatable; tracking and
                // the thank-you message happen after consumption succeeds.
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.donation);

        // Get the A/B testing category and change the picture according to it.
        String userCategory = AbTestingHelpers.getUserCategory(this, AB_TESTING_CATEGORIES);
        // Any category other than the first one falls back to the desk picture.
        if (userCategory.equals(AB_TESTING_CATEGORIES[0])) {
            ((ImageView) findViewById(R.id.donation_picture)).setImageResource(R.raw.donate_image_smile);
        } else {
            ((ImageView) findViewById(R.id.donation_picture)).setImageResource(R.raw.donate_image_desk);
        }

        // Load the UI elements
        mChoiceSpinner = (Spinner) findViewById(R.id.donation_amount_choices_spinner);
        mDonateButton = (Button) findViewById(R.id.donation_donate_button);
        mDonateButton.setOnClickListener(this);

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(this, BASE64_ENCODED_PUBLIC_KEY);

        // enable debug logging if LOGS is set to true.
        mHelper.enableDebugLogging(LogFacade.LOGS);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    LogFacade.d(TAG, "Setup successful. Querying inventory.");
                    // hit the server to gather the donation product list.
                    mHelper.queryInventoryAsync(true, Arrays.asList(AVAILABLE_SKUS), mGotInventoryListener);
                } else {
                    complain("Problem setting up in-app billing: " + result);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {

        LogFacade.d(TAG, "Donate button clicked.");
        // Disabled before the flow starts to block a second purchase; every purchase and
        // consumption callback path enables it again.
        enableDonateButton(false);

        LogFacade.d(TAG, "Launching donate flow.");
        String amount = (String) mChoiceSpinner.getAdapter().getItem(mChoiceSpinner.getSelectedItemPosition());
        // RC_REQUEST must match what handleActivityResult expects in onActivityResult, or the
        // purchase result is never delivered.
        mHelper.launchPurchaseFlow(this, getSkuFromPrice(amount), RC_REQUEST, mPurchaseFinishedListener, "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogFacade.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            LogFacade.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    public void onDestroy() {
        // Dispose of the helper.
        if (mHelper != null) mHelper.dispose();
        // Cleared after dispose so a later call cannot reach a disposed helper.
        mHelper = null;
        super.onDestroy();
    }

    // Logs an error message and shows it with a Toast.
    // Without logs, shows a generic message and closes the activity.
    void complain(String message) {
        LogFacade.e(TAG, "Error: " + message);
        // With logging on, the raw error is shown and the screen stays open; otherwise a generic
        // message is shown and the activity closes.
        if (LogFacade.LOGS) {
            Toast.makeText(getApplicationContext(), "Error: " + message, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), R.string.feature_no_supported, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    // Called when we change the state of mDonateButton. Allows us to disable the
    // button when the user clicked on it.
    void enableDonateButton(boolean set) {
        mDonateButton.setEnabled(set);
    }

    /**
     * Converts a SKU to its base price.
     *
     * @param sku A SKU
     * @return The base price, taken from the end of the SKU.
     */
    public long getSkuBasePrice(String sku) {
        // Takes the digits after the last dot, e.g. "com.tjeannin.alarm.donation.20" gives 20. A
        // SKU whose suffix is not a number throws NumberFormatException.
        return Long.parseLong(sku.substring(sku.lastIndexOf(".") + 1));
    }

    /**
     * Get the SKU name based on the price of this item.
     *
     * @return The SKU of the item.
     */
    public String getSkuFromPrice(String price) {
        // Returns the first SKU whose localized price equals the text; null when none matches.
        for (String sku : AVAILABLE_SKUS) {
            SkuDetails skuDetails = mInventory.getSkuDetails(sku);
            if (skuDetails.getPrice().equals(price)) {
                return sku;
            }
        }
        return null;
    }

    /**
     * Track the donation with Google Analytics.
     *
     * @param purchase : Donation to track.
     */
    public void trackDonation(Purchase purchase) {
        // Any failure while building or sending the transaction is swallowed, so tracking never
        // interrupts the thank-you flow after consumption.
        try {
            long amount = getSkuBasePrice(purchase.getSku());

            // Analytics expects micro-units, so a base price of 20 is sent as 20000000.
            Transaction myTrans = new Transaction.Builder(purchase.getOrderId(), amount * 1000000)
                    .setAffiliation("In-App Store")
                    .setTotalTaxInMicros(0L)
                    .setShippingCostInMicros(0L)
                    .build();

            // Quantity is always 1; the product category records the A/B picture group so
            // donations can be compared per picture.
            myTrans.addItem(new Transaction.Item.Builder(purchase.getSku(), mInventory.getSkuDetails(purchase.getSku()).getTitle(), amount * 1000000, 1)
                    .setProductCategory(AbTestingHelpers.getUserCategory(this, AB_TESTING_CATEGORIES))
                    .build());

            EasyTracker.getInstance().setContext(this);
            EasyTracker.getTracker().sendTransaction(myTrans);

        } catch (Exception e) {
            if (LogFacade.LOGS) {
                e.printStackTrace();
            }
        }
    }
}
