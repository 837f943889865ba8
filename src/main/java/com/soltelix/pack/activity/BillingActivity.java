/*
 * Runs the purchase flow as a series of screens in one layout, showing one step view at a time and
 * returning a result code to the caller. onCreate binds the views, starts two loaders and the
 * billing helper, and shows a checking view. The billing callbacks then either finish with the
 * subscription start time and check interval, or move to a step. The current step, together with
 * whether a lifetime discount applies, drives both the forward buttons and onBackPressed. A loaded
 * game list fills a catalog step with its summed price, and a loaded package list reselects the
 * lifetime offer and redraws its price text.
 */
package com.soltelix.pack.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.soltelix.pack.R;
import com.soltelix.pack.billing.GamehubBilling;
import com.soltelix.pack.billing.SubscriptionController;
import com.soltelix.pack.data.GamehubData;
import com.soltelix.pack.util.loader.AdvancedLoader;
import com.soltelix.pack.util.loader.PackageListLoaderOperation;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class BillingActivity extends AbstractBaseActivity implements GamehubBilling.Callbacks {

    public static final String EXTRA__SUBSCRIPTION_TIME_START = "subscriptionTimeStart";

    public static final String EXTRA__SUBSCRIPTION_CHECK_INTERVAL = "subscriptionCheckInterval";

    public static final String EXTRA__LEGACY_TRIAL_TIME_START = "trialTimeStart";

    /**
     * Both codes start at RESULT_FIRST_USER, so they never collide with RESULT_OK or
     * RESULT_CANCELED. Leaving by back or cancel keeps the activity's default canceled result.
     */
    public static final int RESULT_CODE__OK = RESULT_FIRST_USER;
    public static final int RESULT_CODE__OK_LEGACY_TRIAL = RESULT_FIRST_USER + 1;

    /**
     * Request code handed to the billing helper, which gets the first look at every activity
     * result in onActivityResult.
     */
    private static final int REQUEST_CODE = 1001;
    /**
     * Marks both ends of the tappable phrase inside the step C string; createStepCText removes
     * these markers.
     */
    private static final String LINK_SEPARATOR = "//";
    private static final int LOADER_PACKAGE_LIST = 100;
    private static final int LOADER_GAMES = 1;

    /**
     * Forward order is StepA, then StepB, then StepDiscount when a discount applies, then StepC.
     * StepCheckLegacyTrial leads into StepB, and StepCatalog is reached from the link in the step
     * C text.
     */
    private enum Step { StepA, StepCheckLegacyTrial, StepB, StepDiscount, StepC, StepCatalog, }

    private GamehubBilling billing;
    private Handler handler;
    private SubscriptionController subscriptionController;

    private View stepAView;
    private View stepLegacyTrialView;
    private View stepBView;
    private View stepDiscountView;
    private View stepCView;
    private View stepCatalogView;
    private View stepCheckView;

    private TextView stepLegacyTrialTextView;
    private TextView stepBTextView;
    private TextView stepDiscountTextView;
    private TextView stepCMonth;
    private TextView stepCYear;
    private TextView stepCLifetime;

    private ListView stepCatalogListView;
    private TextView stepCatalogPriceView;

    private AdvancedLoader<?> gamesLoader;

    /**
     * Set by initDiscountUi when the lifetime entry has a positive discount level. Both
     * stepBOkClicked and onBackPressed read it to decide whether StepDiscount sits between StepB
     * and StepC.
     */
    private boolean hasDiscount;

    /**
     * Null until the first showStep call; updatePurchasesAvailable uses that null to start at
     * StepA.
     */
    private Step step;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        stepAView = findViewById(R.id.stepA);
        stepLegacyTrialView = findViewById(R.id.stepLegacyTrial);
        stepBView = findViewById(R.id.stepB);
        stepDiscountView = findViewById(R.id.stepDiscount);
        stepCView = findViewById(R.id.stepC);
        stepCatalogView = findViewById(R.id.stepCatalog);
        stepCheckView = findViewById(R.id.stepCheck);

        stepLegacyTrialTextView = (TextView) findViewById(R.id.stepLegacyTrial_text);
        stepBTextView = (TextView) findViewById(R.id.stepB_text);
        stepDiscountTextView = (TextView) findViewById(R.id.stepDiscount_text);
        stepCMonth = (TextView) findViewById(R.id.stepC_month);
        stepCYear = (TextView) findViewById(R.id.stepC_year);
        stepCLifetime = (TextView) findViewById(R.id.stepC_lifetime);

        stepCatalogListView = (ListView) findViewById(R.id.stepCatalog_list);
        stepCatalogPriceView = (TextView) findViewById(R.id.stepCatalog_price);

        // Billing and the controller must exist before initUi, which reads prices and the trial
        // start from them.
        billing = new GamehubBilling(this, REQUEST_CODE, this);
        subscriptionController = new SubscriptionController(this);
        handler = new Handler();

        setupLoaders();

        initUi();

        // The check view covers the steps until the first showStep call, because showStep always
        // hides it.
        stepCheckView.setVisibility(View.VISIBLE);

        // Started last, so any callback it makes finds every view and field already set.
        billing.init();
    }

    private void setupLoaders() {
        LoaderManager loaderManager = getSupportLoaderManager();
        // Kept so onResume can force a reload and onPause can cancel one in flight.
        gamesLoader = (AdvancedLoader<?>) loaderManager.initLoader(LOADER_GAMES, null, new GamesLoaderCallbacks());
        loaderManager.initLoader(LOADER_PACKAGE_LIST, null, new PackageListLoaderCallbacks());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!billing.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Marks the content as changed, so the game list is fetched again each time the screen
        // comes back.
        gamesLoader.onContentChanged();
    }

    @Override
    protected void onPause() {
        // The pending games load is cancelled before pausing, so no result arrives while the
        // screen is not in front.
        gamesLoader.cancelLoad();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        billing.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back retraces the forward path. From B it goes to the trial step or to A, depending on
        // the legacy trial. From C it goes to Discount or to B, depending on hasDiscount; Discount
        // goes to B and Catalog goes to C. On A, on the trial step, or before any step, the
        // default back closes the activity.
        if (Step.StepB.equals(step) && subscriptionController.isLegacyTrial()) {
            showStep(Step.StepCheckLegacyTrial);
        } else if (Step.StepB.equals(step) && !subscriptionController.isLegacyTrial()) {
            showStep(Step.StepA);
        } else if (Step.StepC.equals(step) && hasDiscount) {
            showStep(Step.StepDiscount);
        } else if (Step.StepC.equals(step) && !hasDiscount) {
            showStep(Step.StepB);
        } else if (Step.StepDiscount.equals(step)) {
            showStep(Step.StepB);
        } else if (Step.StepCatalog.equals(step)) {
            showStep(Step.StepC);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_billing;
    }

    @Override
    public void billingNotAvailable() {
        // Not cancelable, so the only way out is OK, which finishes without setting a result.
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(R.string.billing_noBilling_text)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    @Override
    public void updatePurchasesAvailable() {
        // An active subscription ends the flow at once, passing its start time and check interval
        // back under the EXTRA__ keys.
        if (billing.isSubscriptionAvailable()) {
            Intent data = new Intent();
            data.putExtra(BillingActivity.EXTRA__SUBSCRIPTION_TIME_START, billing.getSubscriptionTimeStart());
            data.putExtra(BillingActivity.EXTRA__SUBSCRIPTION_CHECK_INTERVAL, billing.getSubscriptionCheckInterval());
            setResult(RESULT_CODE__OK, data);
            finish();
        } else {
            // Otherwise a legacy-trial user always lands on the trial step. Everyone else stays on
            // the current step, or starts at StepA on the first call.
            if (subscriptionController.isLegacyTrial()) {
                showStep(Step.StepCheckLegacyTrial);
            } else {
                showStep(step == null? Step.StepA: step);
            }
        }
    }

    public void stepAOkClicked(View view) {
        showStep(Step.StepB);
    }

    public void stepBOkClicked(View view) {
        if (hasDiscount) {
            showStep(Step.StepDiscount);
        } else {
            showStep(Step.StepC);
        }
    }

    public void stepBCancelClicked(View view) {
        finish();
    }

    public void stepLegacyTrialTrialClicked(View view) {
        Intent data = new Intent();
        // Returns the legacy-trial result with an empty data intent.
        setResult(RESULT_CODE__OK_LEGACY_TRIAL, data);
        finish();
    }

    public void stepLegacyTrialSubscribeClicked(View view) {
        showStep(Step.StepB);
    }

    public void stepDiscountOkClicked(View view) {
        showStep(Step.StepC);
    }


    public void stepCMonthClicked(View view) {
        // Each purchase uses the SKU from the entry billing currently marks active. The lifetime
        // entry can change after the package list loads.
        billing.purchase(billing.getActiveSubscriptionEntry().monthSku);
    }

    public void stepCYearClicked(View view) {
        billing.purchase(billing.getActiveSubscriptionEntry().yearSku);
    }

    public void stepCLifetimeClicked(View view) {
        billing.purchase(billing.getActiveLifetimeEntry().sku);
    }

    public void stepCatalogBackClicked(View view) {
        onBackPressed();
    }

    private void showStep(Step step) {
        // Records the step for back handling and later billing callbacks, then hides the check
        // view and shows only the chosen step's view.
        this.step = step;

        stepCheckView.setVisibility(View.GONE);

        stepAView.setVisibility(Step.StepA.equals(step) ? View.VISIBLE : View.GONE);
        stepBView.setVisibility(Step.StepB.equals(step) ? View.VISIBLE : View.GONE);
        stepLegacyTrialView.setVisibility(Step.StepCheckLegacyTrial.equals(step) ? View.VISIBLE : View.GONE);
        stepDiscountView.setVisibility(Step.StepDiscount.equals(step) ? View.VISIBLE : View.GONE);
        stepCView.setVisibility(Step.StepC.equals(step) ? View.VISIBLE : View.GONE);
        stepCatalogView.setVisibility(Step.StepCatalog.equals(step) ? View.VISIBLE : View.GONE);
    }

    private void initUi() {
        long trialTimeStart = subscriptionController.getLegacyTrialTimeStart();
        int TRIAL_DURATION = 3 * 24 * 60 * 60 * 1000;  // 3 days
        // Hours left of a three-day trial, rounded up and never negative. With 10.5 hours elapsed,
        // 72 − 10.5 = 61.5 shows as 62; after 72 hours it shows 0. The 259,200,000 ms duration
        // fits in an int.
        int trialDurationLeftHours = (int) Math.ceil(Math.max(0, TRIAL_DURATION - (System.currentTimeMillis() - trialTimeStart)) / (60 * 60 * 1000.0));
        stepLegacyTrialTextView.setText(getString(R.string.billing_stepLegacyTrial_text, trialDurationLeftHours));
        stepBTextView.setText(Html.fromHtml(getString(R.string.billing_stepB_text)));

        // Prices are formatted as US dollars whatever the device locale, so 4.99 renders as $4.99.
        NumberFormat currencyInstance = DecimalFormat.getCurrencyInstance(Locale.US);
        String monthPrice = currencyInstance.format(billing.getActiveSubscriptionEntry().monthPrice);
        String yearPrice = currencyInstance.format(billing.getActiveSubscriptionEntry().yearPrice);
        String monthSaving = String.valueOf(Math.round(100f * (1f - (billing.getActiveSubscriptionEntry().yearPrice / (billing.getActiveSubscriptionEntry().monthPrice * 12f))))) + "%";


        TextView stepCTextView = (TextView) findViewById(R.id.stepC_text);
        stepCTextView.setText(createStepCText());
        // Without LinkMovementMethod, taps never reach the span's onClick.
        stepCTextView.setMovementMethod(LinkMovementMethod.getInstance());

        stepCMonth.setText(Html.fromHtml(getString(R.string.billing_stepC_month, monthPrice)));
        stepCYear.setText(Html.fromHtml(getString(R.string.billing_stepC_year, yearPrice)));


        // Lifetime pricing is drawn in its own method because updateBilling redraws it after the
        // package list arrives.
        initDiscountUi();
    }

    private void initDiscountUi() {
        NumberFormat currencyInstance = DecimalFormat.getCurrencyInstance(Locale.US);
        String discount = currencyInstance.format(billing.getActiveLifetimeEntry().discount);
        // A positive level enables the discount step, and levels 1 and 2 each choose their own
        // message text.
        if (billing.getActiveLifetimeEntry().discountLevel > 0) {
            hasDiscount = true;
            Spanned discountText = null;

            if (billing.getActiveLifetimeEntry().discountLevel == 1) {
                discountText = Html.fromHtml(getString(R.string.billing_stepDiscount_text_1, discount));
            } else if (billing.getActiveLifetimeEntry().discountLevel == 2) {
                discountText = Html.fromHtml(getString(R.string.billing_stepDiscount_text_2, discount));
            }

            stepDiscountTextView.setText(discountText);
        }
        // Level 0 shows the plain lifetime price. Any other level shows the full price, the
        // discount and their difference: a full price of 20 with a discount of 5 shows $20.00,
        // $5.00 and $15.00.
        if (billing.getActiveLifetimeEntry().discountLevel == 0) {
            String lifetimePrice = currencyInstance.format(billing.getActiveLifetimeEntry().price);
            stepCLifetime.setText(Html.fromHtml(getString(R.string.billing_stepC_lifetime, lifetimePrice)));
        } else {
            float fullPrice = billing.getActiveLifetimeEntry().fullPrice;
            String fullPriceStr = currencyInstance.format(fullPrice);
            String finalPriceStr = currencyInstance.format(fullPrice - billing.getActiveLifetimeEntry().discount);
            stepCLifetime.setText(Html.fromHtml(getString(R.string.billing_stepC_lifetime_credit, fullPriceStr, discount, finalPriceStr)));
        }
    }

    private CharSequence createStepCText() {
        String string = getString(R.string.billing_stepC_text);
        // For "Tap //here// now" the markers sit at 4 and 10. The text becomes "Tap here now", and
        // the span covers 4 to 8, which is "here". If either marker is missing, the text is
        // returned unchanged.
        int linkStartIndex = string.indexOf(LINK_SEPARATOR);
        int linkEndIndex = string.indexOf(LINK_SEPARATOR, linkStartIndex + LINK_SEPARATOR.length());
        if (linkStartIndex == -1 || linkEndIndex == -1) {
            return string;
        }
        string = string.substring(0, linkStartIndex) +
                string.substring(linkStartIndex + LINK_SEPARATOR.length(), linkEndIndex) +
                string.substring(linkEndIndex + LINK_SEPARATOR.length());
        SpannableString spannableString = new SpannableString(string);
        // The end is shifted back by one marker length because the opening marker was removed
        // ahead of it.
        spannableString.setSpan(new StepCTextSpan(), linkStartIndex, linkEndIndex - LINK_SEPARATOR.length(), 0);
        return spannableString;
    }

    private void updateList() {
        List<GamehubData.Game> games = GamehubData.getInstance().getGames();
        // A null game list clears the adapter and leaves the total at $0.00.
        ListAdapter listAdapter = games == null ? null : new GamesCatalogAdapter(this, games);
        stepCatalogListView.setAdapter(listAdapter);


        // The catalog price is the plain sum of every game's price.
        float price = 0;
        if (games != null) {
            for (GamehubData.Game game : games) {
                price += game.getPrice();
            }
        }

        NumberFormat currencyInstance = DecimalFormat.getCurrencyInstance(Locale.US);
        String priceStr = currencyInstance.format(price);
        stepCatalogPriceView.setText(Html.fromHtml(getString(R.string.billing_stepCatalog_text_price, priceStr)));
    }

    private void updateBilling() {
        // Reselects the lifetime offer now that installed packages are known, then redraws its
        // price and discount text.
        billing.selectActiveLifetimeEntry();
        initDiscountUi();
    }

    private class GamesLoaderCallbacks implements LoaderManager.LoaderCallbacks<GamehubData.Data> {

        @Override
        public Loader<GamehubData.Data> onCreateLoader(int id, Bundle args) {
            AdvancedLoader<GamehubData.Data> loader = AdvancedLoader.createLoader(BillingActivity.this, new GamesLoaderOperation());
            // The loader is given locally stored data before it is returned, so the catalog can
            // fill in before a fresh load finishes.
            GamehubData.Data localData = GamehubData.getInstance().loadData(false);
            loader.preloadData(localData);
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<GamehubData.Data> loader, GamehubData.Data data) {
            // The result is stored in GamehubData first, because updateList reads the games back
            // from there.
            GamehubData.getInstance().setData(data);
            updateList();
        }

        @Override
        public void onLoaderReset(Loader<GamehubData.Data> loader) {
        }
    }

    private class PackageListLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<PackageInfo>> {

        @Override
        public Loader<List<PackageInfo>> onCreateLoader(int id, Bundle args) {
            return AdvancedLoader.createLoader(BillingActivity.this, new PackageListLoaderOperation(BillingActivity.this), new PackageListLoaderOperation.InstalledPackagesLoaderObserver());
        }

        @Override
        public void onLoadFinished(Loader<List<PackageInfo>> loader, List<PackageInfo> data) {
            // Packages are stored before updateBilling so the lifetime offer is reselected against
            // the new list.
            GamehubData.getInstance().setPackages(data);
            updateBilling();
        }

        @Override
        public void onLoaderReset(Loader<List<PackageInfo>> loader) {
        }
    }


    private class StepCTextSpan extends URLSpan {

        public StepCTextSpan() {
            // The "#" target is never opened, because onClick is overridden to switch to the
            // catalog step.
            super("#");
        }

        public StepCTextSpan(Parcel src) {
            super(src);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Replaces the default link styling with the billing link colour and an underline.
            ds.setColor(getResources().getColor(R.color.billing_dialog_text_link));
            ds.setUnderlineText(true);
        }

        @Override
        public void onClick(View widget) {
            showStep(Step.StepCatalog);

            TextView textView = (TextView) widget;
            CharSequence text = textView.getText();
            textView.setText(text);
        }
    }
}
