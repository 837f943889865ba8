/*
 * Loader operation that lists the installed packages through the package manager. It comes with an
 * observer that tells the loader to reload when a package is added or removed. The observer
 * registers itself as a broadcast receiver when the loader starts and unregisters when the loader
 * stops, tracking one loader at a time.
 */
package com.soltelix.pack.util.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import java.util.List;

/**
 * Lists the installed packages.
 */
public class PackageListLoaderOperation implements AdvancedLoader.Operation<List<PackageInfo>> {

    private final Context context;

    public PackageListLoaderOperation(Context context) {
        // Keeps the application context so a long-lived operation does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public List<PackageInfo> run() {
        // Flags 0 ask for no extra details per package.
        return context.getPackageManager().getInstalledPackages(0);
    }

    /**
     * Reloads when a package is added or removed.
     */
    public static class InstalledPackagesLoaderObserver extends BroadcastReceiver implements AdvancedLoader.Observer {

        private AdvancedLoader<?> loader;

        @Override
        public void register(AdvancedLoader<?> loader) {
            // A repeated register is ignored, so the receiver is never registered twice.
            if (this.loader != null) return;
            this.loader = loader;
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            // Package broadcasts carry a package: data URI, and a filter without this scheme would
            // not match them.
            filter.addDataScheme("package");
            loader.getContext().registerReceiver(this, filter);
        }

        @Override
        public void unregister(AdvancedLoader<?> loader) {
            if (this.loader == null) return;
            this.loader = null;
            // Uses the loader passed in, because the field has just been cleared.
            loader.getContext().unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // While the loader is started this forces a reload; otherwise the change is remembered
            // and picked up by takeContentChanged on the next start.
            loader.onContentChanged();
        }
    }
}
