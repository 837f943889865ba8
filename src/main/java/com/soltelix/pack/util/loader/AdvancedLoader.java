/*
 * An AsyncTaskLoader that runs an Operation on a worker thread and caches the last result. On
 * start it registers the observer, delivers any cached or preloaded data at once, and forces a
 * load when content has changed or nothing has loaded yet. deliverResult caches every result but
 * passes it on only while the loader is started. Stopping cancels any load and unregisters the
 * observer, and reset also clears the cache so the next start loads again.
 */
package com.soltelix.pack.util.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Runs an operation in the background. Data handed to {@link #preloadData(Object)} is delivered
 * first, then the operation's own result; an optional observer reloads it while it is started.
 */
public class AdvancedLoader<T> extends AsyncTaskLoader<T> {

    public interface Operation<T> {
        T run();
    }

    /**
     * Watches the loader's source and calls {@link AdvancedLoader#onContentChanged()} on a change.
     */
    public interface Observer {
        void register(AdvancedLoader<?> loader);

        void unregister(AdvancedLoader<?> loader);
    }

    private final Operation<T> operation;
    private final Observer observer;
    /**
     * Holds the preloaded data or the last delivered result; null means there is nothing to show
     * yet.
     */
    private T data;
    /**
     * Set only by a real delivery, so preloaded data alone never stops the first load of the
     * operation.
     */
    private boolean loaded;

    public static <T> AdvancedLoader<T> createLoader(Context context, Operation<T> operation) {
        return createLoader(context, operation, null);
    }

    public static <T> AdvancedLoader<T> createLoader(Context context, Operation<T> operation, Observer observer) {
        return new AdvancedLoader<>(context, operation, observer);
    }

    private AdvancedLoader(Context context, Operation<T> operation, Observer observer) {
        super(context);
        this.operation = operation;
        this.observer = observer;
    }

    public void preloadData(T data) {
        this.data = data;
    }

    @Override
    public T loadInBackground() {
        return operation.run();
    }

    @Override
    public void deliverResult(T data) {
        // Cached even while stopped, so the next start shows it at once without loading again.
        loaded = true;
        this.data = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (observer != null) {
            observer.register(this);
        }
        if (data != null) {
            // Calls the parent method directly, bypassing this class's override, so delivering
            // preloaded data does not set loaded.
            super.deliverResult(data);
        }
        // takeContentChanged also clears the pending-change flag, and forceLoad runs
        // loadInBackground again after the cached data has been shown.
        if (takeContentChanged() || !loaded) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
        if (observer != null) {
            observer.unregister(this);
        }
    }

    @Override
    protected void onReset() {
        // Reuses the stop steps, then clears the cache and the loaded flag so a restart behaves
        // like a first start.
        onStopLoading();
        data = null;
        loaded = false;
    }
}
