/*
 * Base class for app-level Robolectric tests. A static initializer creates a certificate with
 * keytool, makes it the default for HttpsURLConnection, and starts a loopback proxy that gives
 * each connection its own daemon thread running serve. serve accepts the CONNECT, ends TLS itself,
 * and answers from served using the host plus the request path. After each test, resetSingletons
 * clears the app singletons, the image loader, IabHelper and served, so no state leaks into the
 * next test. Other helpers launch the main activity, store a subscription, pump the main looper
 * until a condition holds, and install a launchable app.
 */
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

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Runs the app as Android does, GamehubApplication then the launcher activity. The data server is
 * a local HTTPS server reached through the https.proxy settings, with a certificate made for the
 * run: it answers what a test puts in {@link #served}, and 404 otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    /**
     * Keys are the host name followed by the request path, as built in serve. The map is
     * concurrent because proxy threads read it while the test thread writes it.
     */
    protected static final Map<String, String> served = new ConcurrentHashMap<>();

    static {
        try {
            // createTempFile only reserves a unique name; the file is deleted so keytool creates
            // the keystore fresh at that path instead of finding an empty file.
            File keyStoreFile = File.createTempFile("server", ".p12");
            keyStoreFile.delete();
            keyStoreFile.deleteOnExit();
            // Uses keytool from the running JVM. The EC key's certificate lists both host names,
            // so hostname checks pass for either one.
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-keystore", keyStoreFile.getPath(), "-storepass", "password",
                    "-keyalg", "EC", "-dname", "CN=gamepack.example",
                    "-ext", "SAN=dns:gamepack.example,dns:cdn.example").inheritIO().start();
            // A nonzero exit code fails class setup instead of leaving the key store empty.
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStoreFile)) {
                keyStore.load(in, "password".toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, "password".toCharArray());
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The same key store is the trust store, so the self-signed certificate is trusted on
            // the client side.
            trust.init(keyStore);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            // Every later HttpsURLConnection in this JVM uses this context, so the app's requests
            // accept the run's certificate.
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

            // Port 0 picks any free port, and binding to loopback keeps the proxy local; 50 is the
            // connection backlog.
            ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread acceptor = new Thread(() -> {
                while (true) {
                    try {
                        Socket socket = proxy.accept();
                        Thread connection = new Thread(() -> serve(socket, tls));
                        connection.setDaemon(true);
                        connection.start();
                    } catch (IOException e) {
                        // accept fails only when the socket breaks, which ends the acceptor
                        // thread.
                        return;
                    }
                }
            });
            // Daemon threads let the JVM exit without stopping them.
            acceptor.setDaemon(true);
            acceptor.start();
            // HttpsURLConnection reads these properties and sends each https request to this port
            // as a CONNECT.
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        } catch (Exception e) {
            // Any failure here fails class setup, and with it every test in the subclasses.
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Opens the tunnel a CONNECT asks for, then answers one request inside it over TLS. */
    private static void serve(Socket socket, SSLContext tls) {
        try (Socket plain = socket) {
            // The first line reads "CONNECT host:port HTTP/1.1", so splitting on a space or a
            // colon puts the host at index 1; for example "CONNECT cdn.example:443" gives
            // "cdn.example".
            String host = readHead(plain.getInputStream()).split("[ :]")[1];
            plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            // Layers TLS over the already open tunnel; false keeps the plain socket open when the
            // TLS socket closes, and try-with-resources closes it afterwards.
            SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, null, plain.getPort(), false);
            // Server mode, so this side presents the certificate during the handshake.
            secure.setUseClientMode(false);
            // In "GET /path HTTP/1.1", index 1 is the path, so "cdn.example" and "/path" form the
            // key "cdn.example/path"; any request body is not read.
            String body = served.get(host + readHead(secure.getInputStream()).split(" ")[1]);
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            OutputStream out = secure.getOutputStream();
            // Content-Length and Connection: close tell the client exactly where the body ends and
            // that the connection will not be reused.
            out.write(((body == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK") + "\r\nContent-Length: "
                    + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(bytes);
            out.flush();
            secure.close();
        } catch (IOException ignored) {
            // The client went away.
        }
    }

    /**
     * Reads one byte at a time up to the blank line that ends the head, so nothing past it is
     * consumed. Each byte becomes one char, and a stream that ends early throws EOFException.
     */
    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (head.length() < 4 || !head.substring(head.length() - 4).equals("\r\n\r\n")) {
            int c = in.read();
            if (c < 0) throw new EOFException();
            head.append((char) c);
        }
        return head.toString();
    }

    @After
    public void resetSingletons() throws Exception {
        // The INSTANCE fields are cleared through reflection, so the next test's getInstance calls
        // build fresh singletons.
        for (Class<?> type : new Class<?>[]{GamehubData.class, GamehubNews.class, PersistentData.class}) {
            java.lang.reflect.Field instance = type.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The image loader and IabHelper hold process-wide state too, so both are reset here with
        // the served responses.
        ImageLoader.getInstance().destroy();
        IabHelper.reset();
        served.clear();
    }

    /** Idles the main thread until the condition holds, while loaders work in the background. */
    protected static void waitFor(BooleanSupplier condition) {
        // Gives the condition ten seconds before failing the test.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the pending main-thread tasks, which is where loader results and posted
            // callbacks arrive.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                // A short sleep lets background threads make progress between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the launcher activity as the launcher does. */
    protected static ActivityController<MainActivity> launch(Intent extras) {
        // Takes the launch intent from the package manager, so MainActivity gets the same action
        // and category as a launcher start.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The extras of the given intent are copied onto the launch intent.
        if (extras != null) intent.putExtras(extras);
        // setup drives the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** A stored lifetime subscription: the hub opens without the billing screen. */
    protected static void subscribe() {
        // Stores a subscription that starts now and has an infinite check interval.
        new SubscriptionController(RuntimeEnvironment.getApplication())
                .update(System.currentTimeMillis(), GamehubBilling.BILLING_CHECK_INTERVAL_INFINITE);
    }

    protected static Intent nextStarted(Activity activity) {
        // Each call removes and returns the next started intent, or null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Installs an app with a launcher activity and tells the system's listeners about it. */
    protected static void install(String packageName) throws Exception {
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Registers the component and its launcher filter, so getLaunchIntentForPackage finds the
        // new app.
        packageManager.addActivityIfNotPresent(main);
        packageManager.addIntentFilterForActivity(main, filter);
        // The broadcast reaches receivers registered for ACTION_PACKAGE_ADDED with the package
        // scheme, such as InstalledPackagesLoaderObserver.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
    }
}
