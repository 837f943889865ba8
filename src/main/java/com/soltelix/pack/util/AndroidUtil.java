/*
 * Static helpers built on intents and the connectivity service. They start an activity of this app
 * or another package, open a package's store page or the system uninstall screen, and report the
 * active network's state. isNetworkConnected builds on getConnectionState, which treats a missing
 * active network as DISCONNECTED.
 */
package com.soltelix.pack.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

public final class AndroidUtil {

    /**
     * Private constructor, so the class has no instances.
     */
    private AndroidUtil() {
    }

    public static void startActivityForResult(Activity activity, Class<? extends Activity> activityClass, int requestCode) {
        // The result returns to the calling activity's onActivityResult, tagged with requestCode.
        activity.startActivityForResult(new Intent(activity, activityClass), requestCode);
    }

    /**
     * Starts the launch activity of the package; nothing happens when it has none.
     */
    public static void startActivity(Activity activity, String packageName) {
        // Null when the package is not installed or declares no launcher activity; both cases are
        // ignored below.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            activity.startActivity(intent);
        }
    }

    public static void openGooglePlay(Activity activity, String packageName) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }

    public static void uninstallPackage(Activity activity, String packageName) {
        // ACTION_DELETE only opens the system's uninstall confirmation, so the user still decides.
        activity.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)));
    }

    public static boolean isNetworkConnected(Context context) {
        // Only CONNECTED counts, so CONNECTING or SUSPENDED give false.
        return getConnectionState(context) == NetworkInfo.State.CONNECTED;
    }

    /**
     * @return the state of the active network, DISCONNECTED when there is none.
     */
    public static NetworkInfo.State getConnectionState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info == null ? NetworkInfo.State.DISCONNECTED : info.getState();
    }
}
