/*
 * Application entry point that, at process start, initializes the app's data singletons, reads the
 * billing setup from the bundled billing.properties asset, and configures the shared image loader.
 * onCreate drives the sequence, and getBillingConfig parses the asset into either a Google or a
 * dummy configuration. Only a Google configuration's public key is copied into the static
 * billingKey, which getBillingKey exposes to the rest of the app.
 */
package com.soltelix.pack;

import android.app.Application;
import android.util.Log;

import com.soltelix.billing.v3.BillingConfig;
import com.soltelix.billing.v3.DummyBillingConfig;
import com.soltelix.billing.v3.GoogleBillingConfig;
import com.soltelix.pack.data.GamehubData;
import com.soltelix.pack.data.GamehubNews;
import com.soltelix.pack.data.PersistentData;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class GamehubApplication extends Application {

    private static final String TAG = "Gamehub";

    private static final String BILLING_PROVODER_GOOGLE = "google";
    private static final String BILLING_PRODUCTION_MODE = "production";

    private static final String BILLING_PROPERTIES = "billing.properties";
    private static final String PROP_BILLING_PROVIDER = "billing.provider";
    private static final String PROP_BILLING_MODE = "billing.mode";
    private static final String PROP_BILLING_GOOGLE_KEY = "billing.google.key";

    /**
     * Stays null until onCreate runs, and stays null afterwards when the configuration is not
     * Google; a Google configuration whose asset lacks billing.google.key also leaves it null.
     */
    private static String billingKey;

    public static String getBillingKey() {
        return billingKey;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        GamehubData.init(this);
        GamehubData.getInstance().initData();
        GamehubNews.init(this);
        GamehubNews.getInstance().initData();
        PersistentData.init(this);
        final BillingConfig billingConfig = getBillingConfig();
        if (billingConfig instanceof GoogleBillingConfig) {
            billingKey = ((GoogleBillingConfig) billingConfig).getPublicKey();
        }
        initImageLoader();
    }

    private void initImageLoader() {
        // Images default to both memory and disk caching; ImageLoader.getInstance() must be
        // initialized this way before any display call uses it.
        final DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).build();
        final ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(defaultOptions).build();
        ImageLoader.getInstance().init(config);
    }

    private BillingConfig getBillingConfig() {
        try {
            final Properties props = new Properties();
            final InputStream input = getAssets().open(BILLING_PROPERTIES);
            props.load(input);
            final String provider = props.getProperty(PROP_BILLING_PROVIDER);
            // Any mode value other than exactly "production", including a missing property, yields
            // false; for example, "Production" is not production mode.
            final boolean requiresProductionMode = BILLING_PRODUCTION_MODE.equals(props.getProperty(PROP_BILLING_MODE));
            if (BILLING_PROVODER_GOOGLE.equals(provider)) {
                return new GoogleBillingConfig(requiresProductionMode, props.getProperty(PROP_BILLING_GOOGLE_KEY));
            } else {
                return new DummyBillingConfig(requiresProductionMode);
            }
        } catch (IOException ex) {
            Log.e(TAG, "Failed to read billing properties", ex);
        }
        // Reached only after an IOException, such as a missing asset, in which case billing falls
        // back to a non-production dummy configuration.
        return new DummyBillingConfig(false);
    }
}
