/*
 * Checks when SubscriptionController asks for a new billing check. It decides from the last check
 * time, subscription start and interval kept in the default preferences, and from a legacy trial
 * start in PersistentData. The tests write those values directly through stored or through update,
 * then read shouldCheck.
 */
package com.soltelix.pack;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.preference.PreferenceManager;

import com.soltelix.pack.billing.GamehubBilling;
import com.soltelix.pack.billing.SubscriptionController;
import com.soltelix.pack.data.PersistentData;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

public class SubscriptionControllerTest extends AppHarness {

    private static final long HOUR = 3600000L;
    private static final long MONTH = GamehubBilling.BILLING_CHECK_INTERVAL_MONTH;

    /**
     * Built per test instance from the application context; it reads what stored and update write.
     */
    private final SubscriptionController controller = new SubscriptionController(RuntimeEnvironment.getApplication());
    private final long now = System.currentTimeMillis();

    /** The subscription as stored by a check that ran at lastCheck. */
    private static void stored(long lastCheck, long start, long interval) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("lastBillingCheck", lastCheck).putLong("subscriptionTimeStart", start)
                .putLong("subscriptionCheckInterval", interval).apply();
    }

    @Test
    public void staleDataIsCheckedAndALifetimeNever() {
        // With nothing stored yet, a check is asked for.
        assertTrue(controller.shouldCheck());
        // A yearly subscription started 400 days ago has run past its year.
        stored(now - 400 * 24 * HOUR, now - 400 * 24 * HOUR, GamehubBilling.BILLING_CHECK_INTERVAL_YEAR);
        assertTrue(controller.shouldCheck());
        // The infinite interval of a lifetime purchase never asks for a check again.
        controller.update(now - 400 * 24 * HOUR, GamehubBilling.BILLING_CHECK_INTERVAL_INFINITE);
        assertFalse(controller.shouldCheck());
    }

    @Test
    public void aPassedIntervalIsCheckedUnlessWithinADayOfTheLastCheck() {
        // Started an hour short of a month ago, so the interval has not yet passed.
        controller.update(now - MONTH + HOUR, MONTH);
        assertFalse(controller.shouldCheck());
        // A month and an hour since the start passes the interval, but a check 13 hours ago holds
        // it off, while one 26 hours ago does not.
        stored(now - 13 * HOUR, now - MONTH - HOUR, MONTH);
        assertFalse(controller.shouldCheck());
        stored(now - 26 * HOUR, now - MONTH - HOUR, MONTH);
        assertTrue(controller.shouldCheck());
        // Started two months minus two hours ago, the next month boundary is still two hours away,
        // so there is no check even with a stale last check.
        stored(now - 26 * HOUR, now - 2 * MONTH + 2 * HOUR, MONTH);
        assertFalse(controller.shouldCheck());
    }

    @Test
    public void aLegacyTrialIsCheckedHourlyUntilItEnds() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PersistentData.getInstance().setLegacyTrialTimeStart(now);
        // During a legacy trial the first call asks for a check and a second call in the same hour
        // does not.
        assertTrue(controller.shouldCheck());
        assertFalse(controller.shouldCheck());
        SubscriptionController skipping = new SubscriptionController(RuntimeEnvironment.getApplication());
        // A new controller asked with true answers false, and so does its next plain call.
        assertFalse(skipping.shouldCheck(true));
        assertFalse(skipping.shouldCheck());

        // Three days and one second after the trial started it has ended, and every call asks for
        // a check.
        PersistentData.getInstance().setLegacyTrialTimeStart(now - 3 * 24 * HOUR - 1000);
        assertTrue(controller.shouldCheck());
        assertTrue(controller.shouldCheck());
    }
}
