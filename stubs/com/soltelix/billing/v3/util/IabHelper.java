package com.soltelix.billing.v3.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play billing. It answers unpaid: setup succeeds, the inventory holds no purchase
 * and a purchase flow ends with a failure result. Only a test's own call to the static setters
 * changes that. Answers are posted to the main thread, where the service's answers arrive.
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static final List<Purchase> ownedPurchases = new ArrayList<>();
    private static boolean billingAvailable = true;
    private static boolean nextPurchaseSucceeds;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean setupDone;

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests: the store holds this purchase. */
    public static void addOwnedPurchase(Purchase purchase) {
        ownedPurchases.add(purchase);
    }

    /** For tests: whether setup succeeds. */
    public static void setBillingAvailable(boolean available) {
        billingAvailable = available;
    }

    /** For tests: the next purchase flow is paid and its purchase owned. */
    public static void setNextPurchaseSucceeds(boolean succeeds) {
        nextPurchaseSucceeds = succeeds;
    }

    /** For tests: back to unpaid. */
    public static void reset() {
        ownedPurchases.clear();
        billingAvailable = true;
        nextPurchaseSucceeds = false;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setupDone = billingAvailable;
                listener.onIabSetupFinished(billingAvailable
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK)
                        : new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE));
            }
        });
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory(new ArrayList<>(ownedPurchases));
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        finishPurchase(sku, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData) {
        finishPurchase(sku, listener, extraData);
    }

    private void finishPurchase(String sku, final OnIabPurchaseFinishedListener listener, String extraData) {
        final IabResult result;
        final Purchase purchase;
        if (nextPurchaseSucceeds) {
            nextPurchaseSucceeds = false;
            purchase = new Purchase(sku, System.currentTimeMillis(), extraData);
            ownedPurchases.add(purchase);
            result = new IabResult(BILLING_RESPONSE_RESULT_OK);
        } else {
            purchase = null;
            result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(result, purchase);
            }
        });
    }

    /** The stand-in's flows finish without an activity, so no result is ever its own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        setupDone = false;
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }
}
