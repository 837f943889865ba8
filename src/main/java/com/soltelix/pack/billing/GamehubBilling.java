/*
 * Chooses which subscription and lifetime products to offer, runs store purchases through
 * IabHelper, and keeps one tracked purchase record in the default shared preferences. The
 * constructor picks the active entries and loads the stored record into fields. init() checks
 * connectivity, sets up the helper and queries the inventory, while purchase() starts a flow whose
 * result must be fed back through handleActivityResult(). Both store listeners rewrite the stored
 * record through setSubscriptionTracked(), then reload it and notify Callbacks. After destroy()
 * nulls the helper, late listener calls only reload the stored data.
 */
package com.soltelix.pack.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.soltelix.billing.v3.util.IabHelper;
import com.soltelix.billing.v3.util.IabResult;
import com.soltelix.billing.v3.util.Inventory;
import com.soltelix.billing.v3.util.Purchase;
import com.soltelix.pack.GamehubApplication;
import com.soltelix.pack.R;
import com.soltelix.pack.Settings;
import com.soltelix.pack.data.GamehubData;
import com.soltelix.pack.data.PersistentData;
import com.soltelix.pack.util.AndroidUtil;

import java.util.List;

@SuppressWarnings("all")
public class GamehubBilling {
	private final static String TAG = "Gamehub-Billing";

	/**
	 * 28 days in milliseconds, 2,419,200,000; applied to monthly SKUs.
	 */
	public static final long BILLING_CHECK_INTERVAL_MONTH = 28L * 24L * 60L * 60L * 1000L;
	/**
	 * 365 days in milliseconds, 31,536,000,000; applied to yearly SKUs.
	 */
	public static final long BILLING_CHECK_INTERVAL_YEAR = 365L * 24L * 60L * 60L * 1000L;
	/**
	 * 1L << 63 overflows to Long.MIN_VALUE, and subtracting 1 wraps to Long.MAX_VALUE; lifetime
	 * purchases store this value, and SubscriptionController tests for it by equality, so it must
	 * stay exact.
	 */
	public static final long BILLING_CHECK_INTERVAL_INFINITE = (1L << 63) - 1L;

	/**
	 * Keys of the single tracked purchase record; clearSubscriptionTracking() removes the first
	 * three, but the ever-tracked flag stays true once set.
	 */
	private static final String KEY__SUBSCRIPTION_TRACKED_SKU = "subscriptionTrackedSku";
	private static final String KEY__SUBSCRIPTION_TRACKED_TIME = "subscriptionTrackedTime";
	private static final String KEY__SUBSCRIPTION_TRACKED_CHECK_INTERVAL = "subscriptionTrackedCheckInterval";
	private static final String KEY__SUBSCRIPTION_EVER_TRACKED = "subscriptionEverTracked";
	/**
	 * Entry indices chosen on the first run are persisted, so later runs and app updates keep the
	 * same starting entry.
	 */
	private static final String KEY__FIRST_INSTALL_SUBSCRIPTION_ENTRY = "firstInstallEntry";
	private static final String KEY__FIRST_INSTALL_LIFETIME_ENTRY = "firstInstallLifetimeEntry";

	private final Activity context;
	private final int requestCode;
	private final Callbacks callbacks;

	private final SharedPreferences preferences;
	private Settings.Billing.SubscriptionEntry activeSubscriptionEntry;
	private Settings.Billing.LifetimeEntry activeLifetimeEntry;

	private IabHelper iabHelper;

	/**
	 * Snapshot of the active entries taken when a purchase starts.
	 */
	private Settings.Billing.SubscriptionEntry expectedSubscriptionEntry;
	private Settings.Billing.LifetimeEntry expectedLifetimeEntry;

	/**
	 * Copies of the stored record, refreshed only by calculateSubscriptionData(); they read false
	 * or 0 when nothing is stored.
	 */
	private boolean subscriptionAvailable;
	private long subscriptionTimeStart;
	private long subscriptionCheckInterval;
	private boolean subscriptionEverTracked;

	public GamehubBilling(Activity context)
	{
		// Without callbacks, results update the fields silently, and purchase flows are launched
		// with request code -1.
		this(context, -1, null);
	}

	public GamehubBilling(Activity context, int requestCode, Callbacks callbacks)
	{
		this.context = context;
		this.requestCode = requestCode;
		this.callbacks = callbacks;

		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		final String base64EncodedPublicKey = GamehubApplication.getBillingKey();
		iabHelper = new IabHelper(context, base64EncodedPublicKey);

		// Entries are selected before the stored record is loaded; the lifetime selection also
		// queries installed apps and writes the discount level to PersistentData.
		selectActiveSubscriptionEntry();
		selectActiveLifetimeEntry();

		calculateSubscriptionData();
	}

	public Settings.Billing.SubscriptionEntry getActiveSubscriptionEntry()
	{
		return activeSubscriptionEntry;
	}

	public Settings.Billing.LifetimeEntry getActiveLifetimeEntry()
	{
		return activeLifetimeEntry;
	}

	public boolean isSubscriptionAvailable()
	{
		return subscriptionAvailable;
	}

	public long getSubscriptionTimeStart()
	{
		return subscriptionTimeStart;
	}

	public long getSubscriptionCheckInterval()
	{
		return subscriptionCheckInterval;
	}

	public boolean isSubscriptionEverTracked()
	{
		return subscriptionEverTracked;
	}

	/**
	 * When offline, checkNetworkState() shows a dialog whose dismissal calls init() again, so this
	 * retries until a connection exists. Otherwise the helper is set up once and then asked for
	 * the inventory.
	 */
	public void init()
	{
		if(checkNetworkState())
		{
			if(iabHelper.isSetupDone())
			{
				iabHelper.queryInventoryAsync(iabGotInventoryListener);
			}
			else
			{
				iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

					@Override
					public void onIabSetupFinished(IabResult result)
					{
						// destroy() ran while setup was pending, so only the stored data is
						// reloaded.
						if(iabHelper == null)
						{
							updatePurchasesAvailable();
						}
						else if(result.isSuccess())
							iabHelper.queryInventoryAsync(iabGotInventoryListener);
						else
						{
							if(callbacks != null)
								callbacks.billingNotAvailable();
						}
					}
				});
			}
		}
	}

	public void destroy()
	{
		// dispose() is only called on a helper that finished setup; afterwards the null field
		// tells pending listeners to skip store work, and init(), purchase() and
		// handleActivityResult() must not be called again.
		if(iabHelper.isSetupDone())
			iabHelper.dispose();
		iabHelper = null;
	}

	/**
	 * @return true if was handled
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		return iabHelper.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Monthly and yearly SKUs of the active subscription entry use the subscription flow, the
	 * active lifetime SKU uses the one-time flow, and any other SKU launches nothing.
	 */
	public void purchase(String sku)
	{
		expectedSubscriptionEntry = getActiveSubscriptionEntry();
		expectedLifetimeEntry = getActiveLifetimeEntry();

		if(expectedSubscriptionEntry.monthSku.equals(sku))
			iabHelper.launchSubscriptionPurchaseFlow(context, sku, requestCode, iabPurchaseFinishedListener, createDeveloperPayloadForSku(sku));
		else if(expectedSubscriptionEntry.yearSku.equals(sku))
			iabHelper.launchSubscriptionPurchaseFlow(context, sku, requestCode, iabPurchaseFinishedListener, createDeveloperPayloadForSku(sku));
		else if(expectedLifetimeEntry.sku.equals(sku))
			iabHelper.launchPurchaseFlow(context, sku, requestCode, iabPurchaseFinishedListener, createDeveloperPayloadForSku(sku));
	}

	private String createDeveloperPayloadForSku(String sku)
	{
		return "";
	}

	private boolean verifyDeveloperPayload(com.soltelix.billing.v3.util.Purchase purchase)
	{
		String payload = purchase.getDeveloperPayload();

		return true;
	}

	private void selectActiveSubscriptionEntry()
	{
		// -1 means no index has been stored yet.
		int firstInstallEntry = preferences.getInt(KEY__FIRST_INSTALL_SUBSCRIPTION_ENTRY, -1);
		if(firstInstallEntry == -1)
		{
			try {
				final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				// Differing install and update times mean the app was updated rather than freshly
				// installed, so entry 0 is used; a fresh install, or a failed lookup, falls
				// through to the last entry.
				if(packageInfo.firstInstallTime != packageInfo.lastUpdateTime)
					firstInstallEntry = 0;
			} catch (PackageManager.NameNotFoundException e) {
				Log.w(TAG, "Failed to get package info for the package " + context.getPackageName(), e);
			}
		}
		if(firstInstallEntry == -1)
			firstInstallEntry = Settings.Billing.SUBSCRIPTION_ENTRIES.length - 1;
		preferences.edit().putInt(KEY__FIRST_INSTALL_SUBSCRIPTION_ENTRY, firstInstallEntry).apply();

		activeSubscriptionEntry = Settings.Billing.SUBSCRIPTION_ENTRIES[firstInstallEntry];
		// Only entries from the starting index onward compete, and the strictly lower month price
		// wins, so on a tie the earlier entry stays. Example: starting at 0 with month prices 5,
		// 3, 3 selects index 1.
		for(int i = firstInstallEntry + 1; i < Settings.Billing.SUBSCRIPTION_ENTRIES.length; i++)
		{
			final Settings.Billing.SubscriptionEntry candidateEntry = Settings.Billing.SUBSCRIPTION_ENTRIES[i];
			if(candidateEntry.monthPrice < activeSubscriptionEntry.monthPrice)
				activeSubscriptionEntry = candidateEntry;
		}
	}

	/**
	 * Picks the lifetime entry by the same starting-index rule as subscriptions, but uses a
	 * discount level as the column of LIFETIME_ENTRIES, so each row needs at least three columns.
	 */
	public void selectActiveLifetimeEntry()
	{
		int firstInstallDiscountLevel = PersistentData.getInstance().getMinDiscountLevel();

		int discountLevel = 0;
		final List<String> bundledAppPackages = GamehubData.getInstance().getPaidPackages();
		if(bundledAppPackages != null && !bundledAppPackages.isEmpty())
		{
			final Intent queryIntent = new Intent(Intent.ACTION_MAIN, null);
			queryIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> activityList = null;
			try {
				activityList = context.getPackageManager().queryIntentActivities(queryIntent, 0);
			} catch(Exception e) {
				Log.e(TAG, "Failed to query installed applications", e);
			}

			if(activityList != null)
			{
				for(final ResolveInfo activityInfo : activityList)
				{
					if(activityInfo.activityInfo == null)
						continue;
					final String packageName = activityInfo.activityInfo.packageName;

					// Launcher activities are counted, not distinct packages, so a listed package
					// with two launcher activities adds 2; the loop stops once the level reaches
					// 2.
					if(bundledAppPackages.contains(packageName))
						discountLevel++;

					if(discountLevel >= 2)
						break;
				}
			}
			else
			{
				// If installed apps cannot be queried, the highest level, 2, is granted.
				discountLevel = 2;
			}
		}

		// Taking the maximum with the persisted value means the level never drops, even after
		// listed apps are uninstalled.
		discountLevel = Math.max(firstInstallDiscountLevel, discountLevel);
		PersistentData.getInstance().setMinDiscountLevel(discountLevel);

		int firstInstallEntry = preferences.getInt(KEY__FIRST_INSTALL_LIFETIME_ENTRY, -1);
		if(firstInstallEntry == -1)
		{
			try {
				final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				if(packageInfo.firstInstallTime != packageInfo.lastUpdateTime)
					firstInstallEntry = 0;
			} catch (PackageManager.NameNotFoundException e) {
				Log.w(TAG, "Failed to get package info for the package " + context.getPackageName(), e);
			}
		}
		if(firstInstallEntry == -1)
			firstInstallEntry = Settings.Billing.LIFETIME_ENTRIES.length-1;
		preferences.edit().putInt(KEY__FIRST_INSTALL_LIFETIME_ENTRY, firstInstallEntry).apply();

		activeLifetimeEntry = Settings.Billing.LIFETIME_ENTRIES[firstInstallEntry][discountLevel];
		for(int entryIndex=firstInstallEntry+1; entryIndex<Settings.Billing.LIFETIME_ENTRIES.length; entryIndex++)
		{
			final Settings.Billing.LifetimeEntry candidateEntry = Settings.Billing.LIFETIME_ENTRIES[entryIndex][discountLevel];
			if(candidateEntry.price < activeLifetimeEntry.price)
				activeLifetimeEntry = candidateEntry;
		}
	}

	/**
	 * Reloads the fields from preferences; availability depends only on a tracked SKU being
	 * stored, not on its time or interval.
	 */
	public void calculateSubscriptionData()
	{
		final String subscriptionSku = preferences.getString(KEY__SUBSCRIPTION_TRACKED_SKU, null);
		subscriptionAvailable = (subscriptionSku != null);

		subscriptionTimeStart = preferences.getLong(KEY__SUBSCRIPTION_TRACKED_TIME, 0);
		subscriptionCheckInterval = preferences.getLong(KEY__SUBSCRIPTION_TRACKED_CHECK_INTERVAL, 0);

		subscriptionEverTracked = preferences.getBoolean(KEY__SUBSCRIPTION_EVER_TRACKED, false);
	}

	/**
	 * Every listener path ends here, so callbacks always see freshly loaded fields.
	 */
	private void updatePurchasesAvailable()
	{
		calculateSubscriptionData();
		if(callbacks != null)
			callbacks.updatePurchasesAvailable();
	}

	/**
	 * Any state other than CONNECTED shows a non-cancelable error dialog and returns false; for
	 * example CONNECTING shows the connecting message. The only way out is the OK button, whose
	 * dismissal calls init() again.
	 */
	private boolean checkNetworkState()
	{
		boolean result = false;

		final NetworkInfo.State connectionState = AndroidUtil.getConnectionState(context);
		int errorStringId = -1;
		if(connectionState == NetworkInfo.State.DISCONNECTED || connectionState == NetworkInfo.State.DISCONNECTING)
			errorStringId = R.string.billing_message__disconnected;
		else if(connectionState == NetworkInfo.State.CONNECTING)
			errorStringId = R.string.billing_message__connecting;
		else if(connectionState != NetworkInfo.State.CONNECTED)
			errorStringId = R.string.billing_message__purchase_disabled;

		if(errorStringId == -1)
		{
			result = true;
		}
		else
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.error);
			builder.setMessage(errorStringId);
			builder.setPositiveButton(R.string.ok, null);
			final AlertDialog dialog = builder.create();
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog)
				{
					init();
				}
			});
			dialog.show();
		}

		return result;
	}

	/**
	 * The ever-tracked flag is left in place.
	 */
	private void clearSubscriptionTracking()
	{
		preferences.edit()
		.remove(KEY__SUBSCRIPTION_TRACKED_SKU)
		.remove(KEY__SUBSCRIPTION_TRACKED_TIME)
		.remove(KEY__SUBSCRIPTION_TRACKED_CHECK_INTERVAL)
		.apply();
	}

	/**
	 * Clears the record only when the given SKU is the one tracked; null never matches.
	 */
	private void setSubscriptionNotTracked(String sku)
	{
		final String existingSku = preferences.getString(KEY__SUBSCRIPTION_TRACKED_SKU, null);
		if(sku != null && sku.equals(existingSku))
			clearSubscriptionTracking();
	}

	private void setSubscriptionTracked(com.soltelix.billing.v3.util.Purchase purchase)
	{
		setSubscriptionTracked(purchase.getSku(), purchase.getPurchaseTime());
	}

	private void setSubscriptionTracked(String sku, long purchaseTime)
	{
		final String existingSku = preferences.getString(KEY__SUBSCRIPTION_TRACKED_SKU, null);
		final long existingPurchaseTime = preferences.getLong(KEY__SUBSCRIPTION_TRACKED_TIME, 0);

		// The same SKU is never re-recorded, and an older purchase never replaces a newer one.
		// After clearing, the stored time reads 0, so the first purchase is always accepted.
		if(sku.equals(existingSku) || purchaseTime < existingPurchaseTime)
			return;

		boolean matched = false;
		long subscriptionCheckInterval = 0;
		// A month SKU maps to 28 days and a year SKU to 365 days; every entry is scanned, so the
		// last match wins.
		for(final Settings.Billing.SubscriptionEntry entry : Settings.Billing.SUBSCRIPTION_ENTRIES)
		{
			if(entry.monthSku.equals(sku))
			{
				subscriptionCheckInterval = GamehubBilling.BILLING_CHECK_INTERVAL_MONTH;
				matched = true;
			}
			else if(entry.yearSku.equals(sku))
			{
				subscriptionCheckInterval = GamehubBilling.BILLING_CHECK_INTERVAL_YEAR;
				matched = true;
			}
		}
		if(!matched)
		{
			// A lifetime SKU gets the infinite interval; SKUs found in neither table are ignored
			// and leave the record untouched.
			for(final Settings.Billing.LifetimeEntry[] entries : Settings.Billing.LIFETIME_ENTRIES)
			{
				for(final Settings.Billing.LifetimeEntry entry : entries)
				{
					if(entry.sku.equals(sku))
					{
						subscriptionCheckInterval = GamehubBilling.BILLING_CHECK_INTERVAL_INFINITE;
						matched = true;
					}
				}
			}
		}

		if(!matched)
			return;

		// Removes the previous record before the new one is written in a separate edit.
		setSubscriptionNotTracked(existingSku);
		preferences.edit()
		.putString(KEY__SUBSCRIPTION_TRACKED_SKU, sku)
		.putLong(KEY__SUBSCRIPTION_TRACKED_TIME, purchaseTime)
		.putLong(KEY__SUBSCRIPTION_TRACKED_CHECK_INTERVAL, subscriptionCheckInterval)
		.putBoolean(KEY__SUBSCRIPTION_EVER_TRACKED, true)
		.apply();
	}

	private IabHelper.QueryInventoryFinishedListener iabGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			if(iabHelper == null)
			{
				updatePurchasesAvailable();
			}
			else if(result.isFailure())
			{
				updatePurchasesAvailable();
			}
			else
			{
				// The record is cleared first so it reflects only purchases the store still
				// reports. With several purchases, the newest one ends up stored, whatever the
				// order: if times are 100 then 200, 200 replaces 100; if 200 comes first, 100 is
				// rejected.
				clearSubscriptionTracking();
				for(final com.soltelix.billing.v3.util.Purchase purchase : inventory.getAllPurchases())
					setSubscriptionTracked(purchase);

				updatePurchasesAvailable();
			}
		}
	};

	/**
	 * Successful purchases are recorded with the same rules as inventory results; failures only
	 * reload the stored data.
	 */
	private IabHelper.OnIabPurchaseFinishedListener iabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

		@Override
		public void onIabPurchaseFinished(IabResult result, com.soltelix.billing.v3.util.Purchase purchase)
		{
			if(iabHelper == null)
			{
				updatePurchasesAvailable();
			}
			else if(result.isFailure())
			{
				updatePurchasesAvailable();
			}
			else if(!verifyDeveloperPayload(purchase))
			{
				Log.w(TAG, "Error purchasing. Authenticity verification failed.");
				updatePurchasesAvailable();
			}
			else
			{
				setSubscriptionTracked(purchase);
				updatePurchasesAvailable();
			}
		}
	};

	/**
	 * Both methods are called from store result handlers once setup or a query has finished.
	 */
	public interface Callbacks
	{
		public void updatePurchasesAvailable();

		public void billingNotAvailable();
	}
}
