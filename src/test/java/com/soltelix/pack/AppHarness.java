package com.soltelix.pack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.soltelix.billing.v3.util.IabHelper;
import com.soltelix.pack.activity.MainActivity;
import com.soltelix.pack.billing.GamehubBilling;
import com.soltelix.pack.billing.SubscriptionController;
import com.soltelix.pack.data.GamehubData;
import com.soltelix.pack.data.GamehubNews;
import com.soltelix.pack.data.PersistentData;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as Android does, GamehubApplication then the launcher activity. The data server is
 * a local HTTP server reached through the http.proxy settings: it answers what a test puts in
 * {@link #served}, and 404 otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected static final Map<String, String> served = new ConcurrentHashMap<>();

    static {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String body = served.get(exchange.getRequestURI().getHost() + exchange.getRequestURI().getPath());
                byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            server.start();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @After
    public void resetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{GamehubData.class, GamehubNews.class, PersistentData.class}) {
            java.lang.reflect.Field instance = type.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        ImageLoader.getInstance().destroy();
        IabHelper.reset();
        served.clear();
    }

    /** Idles the main thread until the condition holds, while loaders work in the background. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the launcher activity as the launcher does. */
    protected static ActivityController<MainActivity> launch(Intent extras) {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (extras != null) intent.putExtras(extras);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** A stored lifetime subscription: the hub opens without the billing screen. */
    protected static void subscribe() {
        new SubscriptionController(RuntimeEnvironment.getApplication())
                .update(System.currentTimeMillis(), GamehubBilling.BILLING_CHECK_INTERVAL_INFINITE);
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Installs an app with a launcher activity and tells the system's listeners about it. */
    protected static void install(String packageName) throws Exception {
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(main);
        packageManager.addIntentFilterForActivity(main, filter);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
    }
}
