/*
 * Checks app start-up: the application object's setup and bundled data, and the gate in
 * MainActivity that sends a user without a subscription to BillingActivity and acts on its result.
 * Each billing result is fed back by hand through the Robolectric shadow. Between the launch and
 * the result the activity is stopped, as it would be behind the billing screen.
 */
package com.soltelix.pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.soltelix.pack.activity.BillingActivity;
import com.soltelix.pack.activity.MainActivity;
import com.soltelix.pack.billing.GamehubBilling;
import com.soltelix.pack.data.GamehubData;
import com.soltelix.pack.data.GamehubNews;
import com.soltelix.pack.data.PersistentData;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

public class StartTest extends AppHarness {

    @Test
    public void startShowsTheBillingScreenToANewUser() {
        // Before any activity runs, the application has set up the image loader and can parse both
        // bundled files, with no billing key set.
        assertTrue(RuntimeEnvironment.getApplication() instanceof GamehubApplication);
        assertNull(GamehubApplication.getBillingKey());
        assertTrue(ImageLoader.getInstance().isInited());
        assertEquals(4, GamehubData.getInstance().loadData(false).getGames().size());
        assertEquals(2, GamehubNews.getInstance().loadNewsData().size());

        ActivityController<MainActivity> main = launch(null);

        Intent billing = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(BillingActivity.class.getName(), billing.getComponent().getClassName());
    }

    /**
     * The hub counts as shown when it stays open, its parent views are visible and it has not
     * started billing again.
     */
    private static boolean hubShown(MainActivity main) {
        return !main.isFinishing() && main.findViewById(R.id.parent_views).getVisibility() == android.view.View.VISIBLE
                && shadowOf(main).getNextStartedActivityForResult() == null;
    }

    @Test
    public void gateActsOnTheBillingResultAndLetsAStoredSubscriptionThrough() {
        int[] results = {BillingActivity.RESULT_CODE__OK, BillingActivity.RESULT_CODE__OK_LEGACY_TRIAL, Activity.RESULT_CANCELED};
        boolean[] hub = new boolean[results.length];
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs backwards so the OK result, which stores a subscription, comes last; a stored
        // subscription would let later launches skip billing, leaving no billing intent to answer.
        for (int i = results.length - 1; i >= 0; i--) {
            // Billing only answers a legacy trial's result while one runs.
            PersistentData.getInstance().setLegacyTrialTimeStart(i == 1 ? System.currentTimeMillis() : 0);
            ActivityController<MainActivity> main = launch(null);
            Intent billing = shadowOf(main.get()).getNextStartedActivityForResult().intent;
            // Drops the recorded billing start so hubShown sees only what is started after the
            // result.
            shadowOf(main.get()).clearNextStartedActivities();
            main.pause().stop();
            shadowOf(main.get()).receiveResult(billing, results[i], new Intent()
                    .putExtra(BillingActivity.EXTRA__SUBSCRIPTION_TIME_START, System.currentTimeMillis())
                    .putExtra(BillingActivity.EXTRA__SUBSCRIPTION_CHECK_INTERVAL, GamehubBilling.BILLING_CHECK_INTERVAL_MONTH));
            main.start().resume();
            hub[i] = hubShown(main.get());
        }
        assertTrue(hub[0]);
        assertTrue(hub[1]);
        // A cancelled billing screen keeps the user out of the hub.
        assertFalse(hub[2]);

        // The OK result stored a subscription, so a new launch goes straight to the hub.
        assertTrue(hubShown(launch(null).get()));
    }
}
