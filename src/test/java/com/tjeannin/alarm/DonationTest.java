/*
 * Checks the donation screen, the no-ads purchase state and the A/B category helper. Purchases and
 * analytics are recorded through the shared IabHelper and EasyTracker state, which setUp resets
 * for each test. Tests record a purchase, drive the screen or the billing facade, settle, and then
 * read the dialog, toast, sent transaction, preference or bus events that result.
 */
package com.tjeannin.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.Spinner;

import com.android.vending.billing.utils.IabHelper;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Transaction;
import com.tjeannin.alarm.activities.DonationActivity;
import com.tjeannin.alarm.events.NoAdsOwnershipChangeEvent;
import com.tjeannin.alarm.facades.InAppBillingFacade;
import com.tjeannin.alarm.facades.PreferencesFacade;
import com.tjeannin.alarm.helpers.AbTestingHelpers;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DonationTest {

    /**
     * These are the two picture categories the A/B helper picks from; the first shows the smile
     * image, the second the desk image.
     */
    private static final String[] CATEGORIES = {"Smile donate picture", "Desk donate picture"};

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // Recorded purchases and sent transactions are reset, so one test's purchase cannot
        // satisfy another test's flow.
        IabHelper.clearPurchases();
        EasyTracker.getTracker().sentTransactions.clear();
    }

    private static DonationActivity open() {
        // Launched through Host so any work the screen starts has settled before the test looks at
        // it.
        return Host.launch(DonationActivity.class, new Intent(Host.app(), DonationActivity.class)).get();
    }

    private static int picture(Activity activity) {
        // Returns the raw resource id that the shown drawable was created from, which tells which
        // donation picture is on screen.
        return shadowOf(((ImageView) activity.findViewById(R.id.donation_picture)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void donationScreenListsPricesAndThanksForAPaidDonation() {
        DonationActivity activity = open();
        Spinner spinner = activity.findViewById(R.id.donation_amount_choices_spinner);
        assertEquals(9, spinner.getAdapter().getCount());
        assertEquals("$1.00", spinner.getAdapter().getItem(0));
        assertEquals("$100.00", spinner.getAdapter().getItem(8));
        assertTrue(activity.findViewById(R.id.donation_donate_button).isEnabled());
        String category = AbTestingHelpers.getUserCategory(Host.app(), CATEGORIES);
        // The picture follows the user's category, and a second launch shows the same one, so the
        // choice is stable per user.
        assertEquals(category.equals(CATEGORIES[0]) ? R.raw.donate_image_smile : R.raw.donate_image_desk, picture(activity));
        assertEquals(picture(activity), picture(open()));

        // Position 3 is the five-dollar choice, matching the purchase recorded next for the .5
        // sku, so the flow succeeds and the thank-you dialog shows.
        spinner.setSelection(3);
        IabHelper.recordPurchase("com.tjeannin.alarm.donation.5", "order-5");
        activity.findViewById(R.id.donation_donate_button).performClick();
        Host.settle();
        assertEquals("Thank you for your donation!", ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Transaction transaction = EasyTracker.getTracker().sentTransactions.get(0);
        assertEquals("order-5", transaction.orderId);
        // Total cost is in millionths of a dollar: 5 × 1,000,000 = 5000000.
        assertEquals(5000000L, transaction.totalCostInMicros);
        // The item's category carries the A/B category, which ties the donation to the picture
        // that was shown.
        assertEquals(category, transaction.items.get(0).productCategory);
        // The tracker also saw the activity start.
        assertTrue(EasyTracker.getInstance().activityEvents.contains("start DonationActivity"));
    }

    @Test
    public void unpaidDonationShowsTheErrorAndCloses() {
        DonationActivity activity = open();
        // No purchase is recorded, so the flow fails: the screen shows the unsupported-device
        // toast, closes, and sends no transaction.
        activity.findViewById(R.id.donation_donate_button).performClick();
        Host.settle();
        assertEquals("This feature is not supported on your device", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertTrue(EasyTracker.getTracker().sentTransactions.isEmpty());
    }

    @Test
    public void skuPricesAndAbCategoriesFollowTheirRules() {
        DonationActivity activity = open();
        // The base price is the sku's trailing number, and a price label maps back to its sku only
        // when it is one of the listed amounts; $4.00 is not one, so the result is null.
        assertEquals(20, activity.getSkuBasePrice("com.tjeannin.alarm.donation.20"));
        assertEquals("com.tjeannin.alarm.donation.50", activity.getSkuFromPrice("$50.00"));
        assertNull(activity.getSkuFromPrice("$4.00"));

        String category = AbTestingHelpers.getUserCategory(Host.app(), CATEGORIES);
        // Repeated requests with the same categories give the same answer.
        for (int i = 0; i < 20; i++) {
            assertEquals(category, AbTestingHelpers.getUserCategory(Host.app(), CATEGORIES));
        }
        String[] other = {"A", "B", "C"};
        // Asking with a different category set returns one of its members and leaves the first
        // set's answer unchanged.
        assertTrue(List.of(other).contains(AbTestingHelpers.getUserCategory(Host.app(), other)));
        assertEquals(category, AbTestingHelpers.getUserCategory(Host.app(), CATEGORIES));
        assertTrue(AbTestingHelpers.clear(Host.app()));
    }

    /** Hears the app's bus. */
    public static class Listener {
        /**
         * Holds each event's ownership flag in arrival order; the test compares the whole list, so
         * a duplicate event would show.
         */
        final List<Boolean> owned = new ArrayList<>();

        @Subscribe
        public void onNoAds(NoAdsOwnershipChangeEvent event) {
            owned.add(event.isNoAdsOwned);
        }
    }

    @Test
    public void noAdsOwnershipFollowsTheStore() {
        Listener listener = new Listener();
        // Registered after Host.setUp dropped earlier subscribers, so only this test's events land
        // here.
        EventBus.getDefault().register(listener);

        // A facade built with no purchase on record leaves ownership false and posts nothing.
        new InAppBillingFacade(Host.app());
        Host.settle();
        assertFalse(PreferencesFacade.isNoAdsOwned(Host.app()));
        assertTrue(listener.owned.isEmpty());

        Activity activity = open();
        // Starting the purchase flow without a recorded purchase changes nothing either.
        new InAppBillingFacade(Host.app()).launchNoAdsPurchaseFlow(activity);
        Host.settle();
        assertFalse(PreferencesFacade.isNoAdsOwned(Host.app()));
        assertTrue(listener.owned.isEmpty());

        IabHelper.recordPurchase("com.tjeannin.alarm.no_ads", "order-ads");
        // With the no-ads purchase recorded, a freshly built facade marks ownership in preferences
        // and posts exactly one event saying it is owned.
        new InAppBillingFacade(Host.app());
        Host.settle();
        assertTrue(PreferencesFacade.isNoAdsOwned(Host.app()));
        assertEquals(List.of(true), listener.owned);
    }
}
