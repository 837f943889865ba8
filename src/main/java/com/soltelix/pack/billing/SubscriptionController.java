/*
 * Decides when stored billing data is old enough to query the store again, using its own
 * preference keys for the last check time and the subscription start and interval. update()
 * records a successful check with the current time as the last check. A legacy trial lasts three
 * days from a start time kept in PersistentData, and during it, before any subscription is
 * recorded, checks are limited to at most one per hour by an in-memory timestamp. A subscription
 * start of 0 means none has ever been recorded.
 */
package com.soltelix.pack.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.soltelix.pack.data.PersistentData;

public class SubscriptionController {
	private final static String TAG = "all-in-one-sub";

	private static final String KEY__LAST_BILLING_CHECK = "lastBillingCheck";
	private static final String KEY__SUBSCRIPTION_TIME_START = "subscriptionTimeStart";
	private static final String KEY__SUBSCRIPTION_CHECK_INTERVAL = "subscriptionCheckInterval";

	private final SharedPreferences preferences;

	/**
	 * Held only in memory, so each new instance starts at 0 and allows one trial check right away.
	 */
	private long lastLegacyTrialCheck;

	public SubscriptionController(Context context)
	{
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public boolean couldBeLaunched()
	{
		return true;
	}

	public boolean shouldCheck()
	{
		return shouldCheck(false);
	}

	/**
	 * @param skipDuringLegacyTrial
	 *	if legacy trial exists and subscription doesn't exist, but skipDuringLegacyTrial==true, the check will return
	 *	false immediately
	 */
	public boolean shouldCheck(boolean skipDuringLegacyTrial)
	{
		boolean result;

		final long time = System.currentTimeMillis();
		// A recorded subscription always takes this path, even during an active trial.
		if(hadSubscribed() || !isLegacyTrial())
		{
			final long lastBillingCheck = preferences.getLong(KEY__LAST_BILLING_CHECK, 0);
			final long subscriptionTimeStart = preferences.getLong(KEY__SUBSCRIPTION_TIME_START, 0);
			final long subscriptionCheckInterval = preferences.getLong(KEY__SUBSCRIPTION_CHECK_INTERVAL, 0);

			logDebug(String.format("Determining if the subscriptions should be checked {now=%d, lastBillingCheck=%d, subscriptionTimeStart=%d, subscriptionCheckInterval=%d}...", time, lastBillingCheck, subscriptionTimeStart, subscriptionCheckInterval));

			{
				// Прибавляем 24 часа ко времени последней проверки для компенсации возможно неверного
				// времени устройства
				final long compensatedLastBillingCheck = lastBillingCheck + DateUtils.DAY_IN_MILLIS;
				logDebug(String.format("Compensate for a possible invalid device time {lastBillingCheck=%d}", compensatedLastBillingCheck));

				// Missing data forces a check; the zero-interval test also keeps the division
				// below from dividing by zero.
				if(compensatedLastBillingCheck == 0 || subscriptionTimeStart == 0 || subscriptionCheckInterval == 0)
				{
					logDebug("...true (stale subscription data)");
					result = true;
				}
				else
				{
					if(subscriptionCheckInterval == GamehubBilling.BILLING_CHECK_INTERVAL_INFINITE)
					{
						logDebug("...false (lifetime subscription has infinite check interval)");
						result = false;
					}
					else
					{
						// Both operands are long, so the division already truncates. Example:
						// start S, a 28-day interval M and now S + 2.5M give 2 full intervals and
						// a boundary of S + 2M.
						final long completeCheckIntervals = (long)Math.floor(Math.max(0, time - subscriptionTimeStart) / subscriptionCheckInterval);
						final long lastIntervalBoundary = subscriptionTimeStart + completeCheckIntervals * subscriptionCheckInterval;

						// A check is due when the last check, plus one day, falls before the most
						// recent interval boundary.
						result = compensatedLastBillingCheck < lastIntervalBoundary;
						logDebug(String.format("...%b {lastIntervalBoundary=%d}", result, lastIntervalBoundary));
					}
				}
			}
		}
		else if(time - lastLegacyTrialCheck > DateUtils.HOUR_IN_MILLIS)
		{
			// The check time is stored even when skipDuringLegacyTrial makes the result false, so
			// the hourly window restarts either way.
			lastLegacyTrialCheck = time;
			logDebug(String.format("...%b (a trial, skipDuringLegacyTrial=%b)", skipDuringLegacyTrial == false, skipDuringLegacyTrial));
			result = !skipDuringLegacyTrial;
		}
		else
		{
			logDebug("...false (a trial check period)");
			result = false;
		}

		return result;
	}

	/**
	 * Stores the current time as the last check, so shouldCheck() stays false until the next
	 * interval boundary has passed.
	 */
	public void update(long subscriptionTimeStart, long subscriptionCheckInterval)
	{
		logDebug(String.format("Updating subscription data {subscriptionTimeStart=%d, subscriptionCheckInterval=%d}", subscriptionTimeStart, subscriptionCheckInterval));
		preferences.edit()
		.putLong(KEY__LAST_BILLING_CHECK, System.currentTimeMillis())
		.putLong(KEY__SUBSCRIPTION_TIME_START, subscriptionTimeStart)
		.putLong(KEY__SUBSCRIPTION_CHECK_INTERVAL, subscriptionCheckInterval)
		.apply();
	}

	/**
	 * Also restarts the hourly trial window, so shouldCheck() skips trial checks for the next
	 * hour.
	 */
	public void updateLegacyTrial(long trialTimeStart)
	{
		logDebug(String.format("Updating trial data {trialTimeStart=%d}", trialTimeStart));
		PersistentData.getInstance().setLegacyTrialTimeStart(trialTimeStart);
		lastLegacyTrialCheck = System.currentTimeMillis();
	}

	public long getLegacyTrialTimeStart()
	{
		return PersistentData.getInstance().getLegacyTrialTimeStart();
	}

	/**
	 * True only within three days of a recorded nonzero trial start.
	 */
	public boolean isLegacyTrial()
	{
		final long now = System.currentTimeMillis();
		final long legacyTrialTimeStart = PersistentData.getInstance().getLegacyTrialTimeStart();
		return legacyTrialTimeStart != 0 && legacyTrialTimeStart+3*DateUtils.DAY_IN_MILLIS > now;
	}

	public boolean hadLegacyTrial()
	{
		final long legacyTrialTimeStart = PersistentData.getInstance().getLegacyTrialTimeStart();
		return legacyTrialTimeStart != 0;
	}

	public boolean isSubscribed()
	{
		final long now = System.currentTimeMillis();
		final long subscriptionTimeStart = preferences.getLong(KEY__SUBSCRIPTION_TIME_START, 0);
		return subscriptionTimeStart != 0 && subscriptionTimeStart > now;
	}

	public boolean hadSubscribed()
	{
		final long subscriptionTimeStart = preferences.getLong(KEY__SUBSCRIPTION_TIME_START, 0);
		return subscriptionTimeStart != 0;
	}

	private void logDebug(String message)
	{
	}
}
