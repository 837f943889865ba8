/*
 * Drives BillingActivity through its steps the way a user would. Each test clicks child views of a
 * step container and checks which step is visible and what text it shows. The tests cover forward
 * and back navigation with the plan prices, unpaid, paid and owned purchases, the legacy trial,
 * the catalogue link, unavailable billing, the discount for installed games, and network states.
 * Purchase outcomes come from IabHelper's test setters and network states from the shadow
 * connectivity manager, and every test opens a fresh activity.
 */
package com.soltelix.pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltelix.billing.v3.util.IabHelper;
import com.soltelix.billing.v3.util.Purchase;
import com.soltelix.pack.activity.BillingActivity;
import com.soltelix.pack.billing.GamehubBilling;
import com.soltelix.pack.data.PersistentData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

public class BillingActivityTest extends AppHarness {

    private static BillingActivity open() {
        // setup runs the lifecycle through resume, so the first step is already shown.
        return Robolectric.buildActivity(BillingActivity.class).setup().get();
    }

    private static boolean shown(Activity activity, int stepId) {
        // A step counts as current only when it is VISIBLE; other steps may be hidden either way.
        return activity.findViewById(stepId).getVisibility() == View.VISIBLE;
    }

    /** Clicks the button at that index of the step's views, as a user does. */
    private static void click(Activity activity, int stepId, int index) {
        ((ViewGroup) activity.findViewById(stepId)).getChildAt(index).performClick();
    }

    /** OK on StepA and StepB: StepC, or the discount step before it. */
    private static void toPlans(Activity billing) {
        // Index 1 is the second child of each step; this takes the forward choice on StepA and
        // then on StepB.
        click(billing, R.id.stepA, 1);
        click(billing, R.id.stepB, 1);
    }

    /**
     * Reads the displayed text as plain characters, dropping any spans.
     */
    private static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    @Test
    public void stepsRunForwardAndBackWithTheirPrices() {
        BillingActivity billing = open();
        assertTrue(shown(billing, R.id.stepA));
        assertFalse(shown(billing, R.id.stepCheck));

        click(billing, R.id.stepA, 1);
        assertTrue(shown(billing, R.id.stepB));
        click(billing, R.id.stepB, 1);
        assertTrue(shown(billing, R.id.stepC));
        // The plan labels carry the US-dollar prices inside their sentences.
        assertEquals("$2.99 a month", text(billing, R.id.stepC_month));
        assertEquals("$11.99 a year", text(billing, R.id.stepC_year));
        assertEquals("$21.99 once, for ever", text(billing, R.id.stepC_lifetime));

        // Back walks the steps in reverse: StepC to StepB, then StepB to StepA.
        billing.onBackPressed();
        assertTrue(shown(billing, R.id.stepB));
        billing.onBackPressed();
        assertTrue(shown(billing, R.id.stepA));
        click(billing, R.id.stepA, 1);
        // The child at index 2 of StepB finishes the activity instead of moving on.
        click(billing, R.id.stepB, 2);
        assertTrue(billing.isFinishing());
    }

    @Test
    public void unpaidPurchaseKeepsTheStepAndAPaidOneReturnsItsInterval() {
        BillingActivity billing = open();
        toPlans(billing);
        // Without setNextPurchaseSucceeds, the purchase does not complete, so StepC stays and the
        // activity keeps running.
        billing.findViewById(R.id.stepC_lifetime).performClick();
        // A condition that is always true idles the main looper exactly once.
        waitFor(() -> true);
        assertTrue(shown(billing, R.id.stepC));
        assertFalse(billing.isFinishing());

        IabHelper.setNextPurchaseSucceeds(true);
        billing.findViewById(R.id.stepC_year).performClick();
        waitFor(billing::isFinishing);
        assertEquals(BillingActivity.RESULT_CODE__OK, shadowOf(billing).getResultCode());
        // The yearly plan returns the year check interval in the result extras.
        assertEquals(GamehubBilling.BILLING_CHECK_INTERVAL_YEAR, shadowOf(billing).getResultIntent()
                .getLongExtra(BillingActivity.EXTRA__SUBSCRIPTION_CHECK_INTERVAL, 0));
    }

    @Test
    public void ownedPurchaseReturnsAtOnce() {
        // The purchase is owned before the activity opens, and its second argument comes back as
        // the subscription start, 1000.
        IabHelper.addOwnedPurchase(new Purchase("lifetime", 1000L, ""));
        BillingActivity billing = open();
        assertTrue(billing.isFinishing());
        assertEquals(BillingActivity.RESULT_CODE__OK, shadowOf(billing).getResultCode());
        assertEquals(1000L, shadowOf(billing).getResultIntent()
                .getLongExtra(BillingActivity.EXTRA__SUBSCRIPTION_TIME_START, 0));
        assertEquals(GamehubBilling.BILLING_CHECK_INTERVAL_INFINITE, shadowOf(billing).getResultIntent()
                .getLongExtra(BillingActivity.EXTRA__SUBSCRIPTION_CHECK_INTERVAL, 0));
    }

    @Test
    public void legacyTrialShowsHoursLeftAndContinues() {
        // External storage is reported as mounted for this test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The trial start is set 61 minutes ago, and the text then shows 71 hours left.
        PersistentData.getInstance().setLegacyTrialTimeStart(System.currentTimeMillis() - 3600000L - 60000L);
        BillingActivity billing = open();
        assertTrue(shown(billing, R.id.stepLegacyTrial));
        assertEquals("Your free trial ends in 71 hours.", text(billing, R.id.stepLegacyTrial_text));

        // Index 2 leaves the trial step for StepB, back returns to it, and index 1 finishes with
        // RESULT_CODE__OK_LEGACY_TRIAL.
        click(billing, R.id.stepLegacyTrial, 2);
        assertTrue(shown(billing, R.id.stepB));
        billing.onBackPressed();
        assertTrue(shown(billing, R.id.stepLegacyTrial));
        click(billing, R.id.stepLegacyTrial, 1);
        assertEquals(BillingActivity.RESULT_CODE__OK_LEGACY_TRIAL, shadowOf(billing).getResultCode());
        assertTrue(billing.isFinishing());
    }

    @Test
    public void catalogLinkListsEveryGameWithTheTotal() {
        BillingActivity billing = open();
        toPlans(billing);
        TextView stepCText = billing.findViewById(R.id.stepC_text);
        Spanned text = (Spanned) stepCText.getText();
        assertEquals("Choose your plan. See all the games you get.", text.toString());
        // The only URLSpan covers "all the games" inside StepC's sentence.
        URLSpan link = text.getSpans(0, text.length(), URLSpan.class)[0];
        assertEquals("all the games", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());

        // Clicking the span directly opens the catalogue step.
        link.onClick(stepCText);
        assertTrue(shown(billing, R.id.stepCatalog));
        // Four games are listed, and the summary gives their summed price, $11.46.
        assertEquals(4, ((android.widget.ListView) billing.findViewById(R.id.stepCatalog_list)).getAdapter().getCount());
        assertEquals("All the games bought one by one: $11.46", text(billing, R.id.stepCatalog_price));
        // The child at index 2 of the catalogue step returns to StepC.
        click(billing, R.id.stepCatalog, 2);
        assertTrue(shown(billing, R.id.stepC));
    }

    @Test
    public void billingNotAvailableClosesOnOk() {
        // With billing unavailable, the activity opens an alert instead of a step, and OK finishes
        // it.
        IabHelper.setBillingAvailable(false);
        BillingActivity billing = open();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("In-app billing is not available on this device.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(billing::isFinishing);
    }

    @Test
    public void installedPaidGamesGiveADiscountKeptAsAFloor() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Two paid games are installed, and the wait lets the background package reload raise the
        // stored minimum discount level to 2.
        install("com.soltelix.memory");
        install("com.soltelix.letters");
        BillingActivity billing = open();
        waitFor(() -> PersistentData.getInstance().getMinDiscountLevel() == 2);
        toPlans(billing);
        assertTrue(shown(billing, R.id.stepDiscount));
        assertEquals("You own two or more of our paid games: $6.00 off the lifetime purchase.",
                text(billing, R.id.stepDiscount_text));
        click(billing, R.id.stepDiscount, 1);
        // The discount is taken off the lifetime price: $21.99 minus $6.00 gives $15.99.
        assertEquals("$21.99 less $6.00 credit: $15.99 once, for ever", text(billing, R.id.stepC_lifetime));
        // Back from StepC returns to the discount step, which sits between StepB and the plans.
        billing.onBackPressed();
        assertTrue(shown(billing, R.id.stepDiscount));
    }

    @Test
    public void networkErrorsShowADialogAndRetryWhenDismissed() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        String[] messages = new String[3];
        NetworkInfo.State[] states = {NetworkInfo.State.DISCONNECTED, NetworkInfo.State.CONNECTING, NetworkInfo.State.SUSPENDED};
        BillingActivity billing = null;
        // Each state opens a fresh activity; no step is shown, and the latest dialog's message is
        // recorded for that state.
        for (int i = 0; i < states.length; i++) {
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null,
                    ConnectivityManager.TYPE_WIFI, 0, true, states[i]));
            billing = open();
            assertFalse(shown(billing, R.id.stepA));
            messages[i] = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        }
        assertEquals("No network connection. Connect to the internet to check your subscription.", messages[0]);
        assertEquals("Connecting to the network. Please wait a moment.", messages[1]);
        assertEquals("Purchases are not possible on this network.", messages[2]);

        // The network is switched to CONNECTED before dismissing, so the retry triggered by the
        // dismissal succeeds and shows StepA.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowDialog.getLatestDialog().dismiss();
        waitFor(() -> true);
        assertTrue(shown(billing, R.id.stepA));
    }
}
