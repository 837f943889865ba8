/*
 * Checks the price entries GamehubBilling offers and how BillingActivity turns purchases reported
 * as owned into a subscription result. knowPaidPackages loads the bundled catalog before each
 * test, with external storage mounted so the discount level kept in PersistentData can be written.
 * Owned purchases are fed in through IabHelper's static setters before BillingActivity is built,
 * and its answers arrive through posts to the main thread.
 */
package com.soltelix.pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.soltelix.billing.v3.util.IabHelper;
import com.soltelix.billing.v3.util.Purchase;
import com.soltelix.pack.activity.BillingActivity;
import com.soltelix.pack.billing.GamehubBilling;
import com.soltelix.pack.data.GamehubData;
import com.soltelix.pack.data.PersistentData;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

public class GamehubBillingTest extends AppHarness {

    @Before
    public void knowPaidPackages() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The paid package list that the discount entries count against comes from this catalog.
        GamehubData.getInstance().setData(GamehubData.getInstance().loadData(false));
    }

    private static GamehubBilling billing() {
        // A new instance per call, built on a started activity, so each read reflects the installs
        // and kept level at that moment.
        return new GamehubBilling(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void anUpdateGetsTheFirstEntriesOrACheaperLaterOne() throws Exception {
        // An update time one millisecond past the epoch makes the app look long installed; with
        // one paid game installed, the test expects the monthly subscription entry, the first
        // discounted lifetime entry at 18.99, and level 1 kept in PersistentData.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).lastUpdateTime = 1;
        install("com.soltelix.shapes");
        GamehubBilling billing = billing();
        assertEquals("sub_month", billing.getActiveSubscriptionEntry().monthSku);
        assertEquals("purchase_with_discount_1", billing.getActiveLifetimeEntry().sku);
        assertEquals(18.99f, billing.getActiveLifetimeEntry().price, 0f);
        assertEquals(1, PersistentData.getInstance().getMinDiscountLevel());
    }

    @Test
    public void theDiscountLevelIsCappedAtTwoAndNeverFallsBelowTheKeptOne() throws Exception {
        // A kept level of 1 sets the floor with no paid game installed; installing three paid
        // games raises it, and the test expects level 2, the highest entry.
        PersistentData.getInstance().setMinDiscountLevel(1);
        assertEquals(1, billing().getActiveLifetimeEntry().discountLevel);
        for (String game : new String[]{"com.soltelix.memory", "com.soltelix.shapes", "com.soltelix.numbers"}) {
            install(game);
        }
        assertEquals("purchase_with_discount_2", billing().getActiveLifetimeEntry().sku);
    }

    /**
     * Resets the store to unpaid, makes it report the given purchases as owned, then builds
     * BillingActivity; the result intent is returned only if the activity finished on them,
     * otherwise null.
     */
    private static Intent ownedResult(Purchase... purchases) {
        IabHelper.reset();
        for (Purchase purchase : purchases) {
            IabHelper.addOwnedPurchase(purchase);
        }
        BillingActivity activity = Robolectric.buildActivity(BillingActivity.class).setup().get();
        return activity.isFinishing() ? shadowOf(activity).getResultIntent() : null;
    }

    @Test
    public void ownedPurchasesAreTrackedByTheirIntervalsLatestFirst() {
        // A month product id with a price suffix still maps to the monthly check interval.
        Intent month = ownedResult(new Purchase("sub_month_2.99", 1000L, ""));
        assertEquals(GamehubBilling.BILLING_CHECK_INTERVAL_MONTH, month.getLongExtra(BillingActivity.EXTRA__SUBSCRIPTION_CHECK_INTERVAL, 0));

        // With a year purchase and a month purchase owned, the later purchase time, 2000, wins and
        // brings its yearly interval.
        Intent year = ownedResult(new Purchase("sub_year_8.99", 2000L, ""), new Purchase("sub_month", 1000L, ""));
        assertEquals(2000L, year.getLongExtra(BillingActivity.EXTRA__SUBSCRIPTION_TIME_START, 0));
        assertEquals(GamehubBilling.BILLING_CHECK_INTERVAL_YEAR, year.getLongExtra(BillingActivity.EXTRA__SUBSCRIPTION_CHECK_INTERVAL, 0));

        // A product id matching no known entry leaves the activity running, so there is no result.
        assertEquals(null, ownedResult(new Purchase("unknown", 3000L, "")));
    }
}
