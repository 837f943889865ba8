/*
 * Runs the game hub screen, which switches between a parent mode showing the full game list and a
 * locked child mode showing a grid; the user changes mode by holding a lock button. onCreate
 * checks the subscription, then builds the Handler, the views and three loaders. onResume either
 * opens billing or, through showGameHub, marks the hub active and enters immersive mode. Loader
 * results are written into the GamehubData and GamehubNews singletons, and updateUi and updateList
 * redraw from them. The lock state, the tutorial flags and the last news date are kept in default
 * shared preferences, and delayed Handler messages time the hold-to-lock gesture and the popup.
 */
package com.soltelix.pack.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.soltelix.pack.R;
import com.soltelix.pack.billing.SubscriptionController;
import com.soltelix.pack.data.GamehubData;
import com.soltelix.pack.data.GamehubNews;
import com.soltelix.pack.rating.RatingRequestor;
import com.soltelix.pack.util.AndroidUtil;
import com.soltelix.pack.util.loader.AdvancedLoader;
import com.soltelix.pack.util.loader.PackageListLoaderOperation;
import com.kiddoware.kidsplace.sdk.KPUtility;

import java.util.List;

/**
 * Implements GamesChildAdapter.Callbacks so that taps in the child grid reach onClick, which
 * launches the game.
 */
public class MainActivity extends AbstractBaseActivity implements GamesChildAdapter.Callbacks {
    private static final String TAG = "Gamehub-Main";
    /**
     * Request code for the billing screen, and the only request code onActivityResult reacts to.
     */
    private static final int REQUEST_CODE__BILLING = 1;
    /**
     * Intent extra naming the package the parent list should scroll to. setupReferrer reads it on
     * creation and on every new intent.
     */
    private static final String EXTRA__REFERRER_PACKAGE_NAME = "com.soltelix.pack.REFERRER_PACKAGE_NAME";
    private static final String KEY__TUTORIAL_PARENT_SHOWN = "tutorialParentShown";
    private static final String KEY__TUTORIAL_CHILD_SHOWN = "tutorialChildShown";
    /**
     * Preference key that stores gameLocked, so onCreate restores the last mode after a relaunch.
     */
    private static final String KEY__GAME_LOCKED = "gameLocked";
    /**
     * Preference key for the date string of the newest news already shown. updateNews compares it
     * as a plain string.
     */
    private static final String KEY__LAST_NEWS_DATE = "lastNewsDate";
    private static final String FRAGMENT_DIALOG = "dialog";
    /**
     * Loader ids must be unique within this activity's LoaderManager; the package list uses a
     * separate range.
     */
    private static final int LOADER_GAMES = 1;
    private static final int LOADER_NEWS = 2;
    private static final int LOADER_PACKAGE_LIST = 100;
    /**
     * Milliseconds the lock or unlock button must be held before the Handler flips the mode. Both
     * directions use this delay.
     */
    private static final int DELAY__LOCK = 2000;
    /**
     * Milliseconds the popup stays visible after a release, or after the finger leaves the button.
     */
    private static final int DELAY__HIDE_LOCK_POPUP = 2000;
    /**
     * Message codes for the Handler built in onCreate. Each code is scheduled or removed by the
     * touch listeners.
     */
    private static final int MESSAGE__LOCK = 1001;
    private static final int MESSAGE__UNLOCK = 1002;
    private static final int MESSAGE__HIDE_LOCK_POPUP = 1003;
    private Handler handler;
    private String referrerPackageName;
    /**
     * Cleared by any touch on the parent list, so a scroll by the user stops later data refreshes
     * from jumping back to the referrer.
     */
    private boolean scrollToReferrerPackage;
    private SharedPreferences preferences;
    /**
     * True in child mode. It decides which views updateUi shows and which lock button accepts
     * touches.
     */
    private boolean gameLocked;
    /**
     * Set only in showGameHub and cleared before billing opens; setImmersiveMode does nothing
     * while it is false.
     */
    private boolean gameActive;
    private View parentViews;
    private View childViews;
    private View lockOpenedView;
    private View lockClosedView;
    private View lockOpenedPopupView;
    private View lockClosedPopupView;
    private View parentTutorialView;
    private View parentTutorialButtonView;
    private View childTutorialView;
    private View childTutorialButtonView;
    private ListView listView;
    private RecyclerView listChildView;
    private SubscriptionController subscriptionController;
    private RatingRequestor ratingRequestor;
    /**
     * Kept so that onResume can force a reload and onPause can cancel one. The package list loader
     * is not kept in a field.
     */
    private AdvancedLoader<?> gamesLoader;
    private AdvancedLoader<?> newsLoader;

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked before anything else. If launch is refused, the activity finishes before any
        // views, handler or loaders are set up.
        subscriptionController = new SubscriptionController(this);
        if (!subscriptionController.couldBeLaunched()) {
            finish();
            return;
        }

        // Main-thread Handler whose delayed messages do the timing. Both lock messages save the
        // new state, close any tutorial and redraw.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MESSAGE__LOCK:
                        gameLocked = true;
                        preferences.edit().putBoolean(KEY__GAME_LOCKED, gameLocked).apply();
                        hideTutorialsUi();
                        updateUi();
                        return;
                    case MESSAGE__UNLOCK:
                        gameLocked = false;
                        preferences.edit().putBoolean(KEY__GAME_LOCKED, gameLocked).apply();
                        hideTutorialsUi();
                        updateUi();
                        return;
                    case MESSAGE__HIDE_LOCK_POPUP:
                        // Hides both popups whichever button was used, since only one is visible
                        // at a time.
                        lockOpenedPopupView.setVisibility(View.INVISIBLE);
                        lockClosedPopupView.setVisibility(View.INVISIBLE);
                        return;
                }
                super.handleMessage(msg);
            }
        };

        parentViews = findViewById(R.id.parent_views);
        childViews = findViewById(R.id.child_views);

        listView = (ListView) findViewById(R.id.list);
        listChildView = (RecyclerView) findViewById(R.id.list_child);
        lockOpenedView = findViewById(R.id.lock_opened);
        lockClosedView = findViewById(R.id.lock_closed);
        lockOpenedPopupView = findViewById(R.id.lock_popup_opened);
        lockClosedPopupView = findViewById(R.id.lock_popup_closed);
        parentTutorialView = findViewById(R.id.parent_tutorial);
        parentTutorialButtonView = findViewById(R.id.parent_tutorial_button);
        childTutorialView = findViewById(R.id.child_tutorial);
        childTutorialButtonView = findViewById(R.id.child_tutorial_button);

        // Preferences must be loaded before setupUi and updateUi run, because the Handler and
        // showTutorialsUi read and write them.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        gameLocked = preferences.getBoolean(KEY__GAME_LOCKED, false);

        setupUi();
        // setupUi runs first so the list views and grid layout are ready before any loader result
        // reaches updateList.
        setupLoaders();
        setupReferrer();

        ratingRequestor = new RatingRequestor(this);
        // Counted once for each activity creation, not for each resume.
        ratingRequestor.increaseRunCount();

        // First draw, using the lock state restored from preferences.
        updateUi();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Forces the games and news loaders to fetch again on every resume. The package list
        // loader is not forced here.
        gamesLoader.onContentChanged();
        newsLoader.onContentChanged();

        // gameActive is cleared first so immersive mode stays off while billing is shown. The
        // answer comes back in onActivityResult.
        if (subscriptionController.shouldCheck()) {
            gameActive = false;
            AndroidUtil.startActivityForResult(this, BillingActivity.class, REQUEST_CODE__BILLING);
        } else {
            showGameHub();
        }
    }

    @Override
    protected void onPause() {
        // Cancels any running loads while the activity is not in the foreground. onResume requests
        // them again.
        gamesLoader.cancelLoad();
        newsLoader.cancelLoad();

        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent inside setupReferrer return the new intent's extras instead of
        // the old ones.
        setIntent(intent);

        setupReferrer();
        // Scrolls at once against the current adapter. If no adapter exists yet, updateList
        // scrolls later, when game data arrives.
        scrollToReferrer();
    }

    private void setupReferrer() {
        Intent intent = getIntent();
        referrerPackageName = intent.getStringExtra(EXTRA__REFERRER_PACKAGE_NAME);
        // Re-enables scrolling on every call, even without the extra; scrollToReferrer then skips
        // because the name is null.
        scrollToReferrerPackage = true;
    }

    private void setupUi() {
        // The grid column count comes from a resource, so it can differ by screen configuration.
        int listChildSpan = getResources().getInteger(R.integer.game_list_child_span);
        listChildView.setHasFixedSize(true);
        listChildView.setLayoutManager(new GridLayoutManager(this, listChildSpan, GridLayoutManager.VERTICAL, false));

        // Hold-to-lock: a press schedules MESSAGE__LOCK, and a release or moving out before
        // DELAY__LOCK cancels it.
        lockOpenedView.setOnTouchListener(new View.OnTouchListener() {
            private Rect boundsRect;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While already locked, every touch is consumed so this hidden button does
                // nothing.
                if (gameLocked) {
                    return true;
                }
                switch (MotionEventCompat.getActionMasked(event)) {
                    case MotionEvent.ACTION_DOWN:
                        // Bounds are saved in parent coordinates at the press. MOVE points are
                        // shifted by the view's left and top into the same space; for example, a
                        // view at left 100 and top 50 with a touch at x 20, y 10 gives the point
                        // (120, 60).
                        boundsRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        lockOpenedPopupView.setVisibility(View.VISIBLE);
                        // Schedules the lock and cancels any pending popup hide, so the popup
                        // stays up while the finger is held down.
                        handler.sendEmptyMessageDelayed(MESSAGE__LOCK, DELAY__LOCK);
                        handler.removeMessages(MESSAGE__HIDE_LOCK_POPUP);
                        lockOpenedView.setPressed(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Leaving the view's bounds cancels the pending lock; coming back restarts it.
                        if (!boundsRect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                            if (handler.hasMessages(MESSAGE__LOCK)) {
                                handler.removeMessages(MESSAGE__LOCK);
                                handler.sendEmptyMessageDelayed(MESSAGE__HIDE_LOCK_POPUP, DELAY__HIDE_LOCK_POPUP);
                                lockOpenedView.setPressed(false);
                            }
                            break;
                        }
                        // Coming back inside the bounds restarts the full delay rather than
                        // resuming the time already held.
                        if (!handler.hasMessages(MESSAGE__LOCK)) {
                            lockOpenedPopupView.setVisibility(View.VISIBLE);
                            handler.sendEmptyMessageDelayed(MESSAGE__LOCK, DELAY__LOCK);
                            handler.removeMessages(MESSAGE__HIDE_LOCK_POPUP);
                            lockOpenedView.setPressed(true);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // A release before the delay cancels the lock. The popup then lingers for
                        // DELAY__HIDE_LOCK_POPUP before hiding.
                        handler.removeMessages(MESSAGE__LOCK);
                        handler.sendEmptyMessageDelayed(MESSAGE__HIDE_LOCK_POPUP, DELAY__HIDE_LOCK_POPUP);
                        lockOpenedView.setPressed(false);
                        break;
                    // Other actions are not consumed.
                    default:
                        return false;
                }
                return true;
            }
        });
        // Hold-to-unlock, mirroring the lock listener but scheduling MESSAGE__UNLOCK and acting
        // only while locked.
        lockClosedView.setOnTouchListener(new View.OnTouchListener() {
            private Rect boundsRect;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While unlocked, every touch is consumed so this hidden button does nothing.
                if (!gameLocked) {
                    return true;
                }
                switch (MotionEventCompat.getActionMasked(event)) {
                    case MotionEvent.ACTION_DOWN:
                        // Same parent-coordinate bounds as the lock listener, checked by the MOVE
                        // branch below.
                        boundsRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        lockClosedPopupView.setVisibility(View.VISIBLE);
                        handler.sendEmptyMessageDelayed(MESSAGE__UNLOCK, DELAY__LOCK);
                        handler.removeMessages(MESSAGE__HIDE_LOCK_POPUP);
                        lockClosedView.setPressed(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Leaving the view's bounds cancels the pending unlock; coming back restarts it.
                        if (!boundsRect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                            if (handler.hasMessages(MESSAGE__UNLOCK)) {
                                handler.removeMessages(MESSAGE__UNLOCK);
                                handler.sendEmptyMessageDelayed(MESSAGE__HIDE_LOCK_POPUP, DELAY__HIDE_LOCK_POPUP);
                                lockClosedView.setPressed(false);
                            }
                            break;
                        }
                        if (!handler.hasMessages(MESSAGE__UNLOCK)) {
                            lockClosedPopupView.setVisibility(View.VISIBLE);
                            handler.sendEmptyMessageDelayed(MESSAGE__UNLOCK, DELAY__LOCK);
                            handler.removeMessages(MESSAGE__HIDE_LOCK_POPUP);
                            lockClosedView.setPressed(true);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // A release before the delay cancels the unlock. The popup lingers and
                        // then hides.
                        handler.removeMessages(MESSAGE__UNLOCK);
                        handler.sendEmptyMessageDelayed(MESSAGE__HIDE_LOCK_POPUP, DELAY__HIDE_LOCK_POPUP);
                        lockClosedView.setPressed(false);
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });
        // Either tutorial's button hides both tutorials.
        parentTutorialButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideTutorialsUi();
            }
        });
        childTutorialButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideTutorialsUi();
            }
        });
        // Returns false so the list still scrolls. The touch only stops automatic referrer
        // scrolling and clears the highlighted package.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scrollToReferrerPackage = false;
                GamesAdapter adapter = (GamesAdapter) listView.getAdapter();
                if (adapter != null) {
                    adapter.clearPositionWithPackage();
                }
                return false;
            }
        });
    }

    private void showGameHub() {
        // The rating prompt is checked only outside the legacy trial, every time the hub is shown.
        if (!subscriptionController.isLegacyTrial()) {
            ratingRequestor.check();
        }
        gameActive = true;
        updateUi();
        setImmersiveMode();
    }

    /**
     * Redraws from gameLocked alone: the parent views and open lock are shown when unlocked, the
     * child views and closed lock when locked. Both popups are always reset.
     */
    private void updateUi() {
        final boolean parentMode = !gameLocked;
        final boolean childMode = gameLocked;

        parentViews.setVisibility(parentMode ? View.VISIBLE : View.INVISIBLE);
        childViews.setVisibility(childMode ? View.VISIBLE : View.INVISIBLE);
        lockOpenedView.setVisibility(parentMode ? View.VISIBLE : View.INVISIBLE);
        lockOpenedView.setPressed(false);
        lockClosedView.setVisibility(childMode ? View.VISIBLE : View.INVISIBLE);
        lockClosedView.setPressed(false);
        lockOpenedPopupView.setVisibility(View.INVISIBLE);
        lockClosedPopupView.setVisibility(View.INVISIBLE);

        // With no installed games, both lock buttons are hidden so neither can be pressed, and no
        // tutorial appears.
        if (GamehubData.getInstance().getInstalledGames().isEmpty()) {
            lockOpenedView.setVisibility(View.INVISIBLE);
            lockClosedView.setVisibility(View.INVISIBLE);
        } else {
            showTutorialsUi(parentMode, childMode);
        }
    }

    private void showTutorialsUi(boolean parentMode, boolean childMode) {
        // Each tutorial is shown at most once. Its flag is saved as soon as it is displayed, not
        // when it is dismissed.
        if (parentMode && !preferences.getBoolean(KEY__TUTORIAL_PARENT_SHOWN, false)) {
            preferences.edit().putBoolean(KEY__TUTORIAL_PARENT_SHOWN, true).apply();
            parentTutorialView.setVisibility(View.VISIBLE);
        } else if (childMode && !preferences.getBoolean(KEY__TUTORIAL_CHILD_SHOWN, false)) {
            preferences.edit().putBoolean(KEY__TUTORIAL_CHILD_SHOWN, true).apply();
            childTutorialView.setVisibility(View.VISIBLE);
        }
    }

    private void hideTutorialsUi() {
        parentTutorialView.setVisibility(View.INVISIBLE);
        childTutorialView.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Reapplied after each key release. setImmersiveMode returns early until the hub is
        // active.
        setImmersiveMode();
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            setImmersiveMode();
        }
    }

    private void setImmersiveMode() {
        if (!gameActive) {
            return;
        }
        // These system UI flags need API 19 or later; older versions keep the normal system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            findViewById(android.R.id.content).setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE__BILLING:
                switch (resultCode) {
                    // Result code 1 carries a subscription start and a check interval, defaulting
                    // to 0 if missing, which update the controller before the hub opens.
                    case 1:
                        long subscriptionTimeStart = data.getLongExtra("subscriptionTimeStart", 0);
                        long subscriptionCheckInterval = data.getLongExtra("subscriptionCheckInterval", 0);
                        subscriptionController.update(subscriptionTimeStart, subscriptionCheckInterval);
                        showGameHub();
                        break;
                    case 2:
                        long trialTimeStart = data.getLongExtra("trialTimeStart", 0);
                        // A trial start of 0 counts as absent, so the legacy trial is left
                        // unchanged, but the hub still opens.
                        if (trialTimeStart != 0) {
                            subscriptionController.updateLegacyTrial(trialTimeStart);
                        }
                        showGameHub();
                        break;
                    // Any other result, including a cancelled billing screen, closes the activity.
                    default:
                        finish();
                        break;
                }
                break;
        }
    }

    /**
     * The Game is read from the view's tag. The view id picks play, install or uninstall, and
     * other ids do nothing.
     */
    public void gameAction(View view) {
        GamehubData.Game game = (GamehubData.Game) view.getTag();
        switch (view.getId()) {
            case R.id.play:
                playGame(game);
                break;
            case R.id.install:
                installGame(game);
                break;
            case R.id.uninstall:
                uninstallGame(game);
                break;
        }
    }

    @Override
    public void onClick(GamehubData.Game game) {
        playGame(game);
    }

    private void playGame(GamehubData.Game game) {
        GamehubData.GameState gameState = GamehubData.getInstance().getGameState(game);

        String packageName;
        // When both packages could apply, the AIO package is launched if the game state reports it
        // installed; otherwise the original package is launched.
        if (gameState.isInstalledAio()) {
            packageName = game.getAioPackage();
        } else {
            packageName = game.getOriginalPackage();
        }

        // The package is added to the whitelist before it is started, on every launch.
        KPUtility.addAppToWhiteList(this, packageName);
        AndroidUtil.startActivity(this, packageName);
    }

    private void installGame(GamehubData.Game game) {
        // Install always opens the store page for the AIO package.
        AndroidUtil.openGooglePlay(this, game.getAioPackage());
    }

    private void uninstallGame(GamehubData.Game game) {
        GamehubData.GameState gameState = GamehubData.getInstance().getGameState(game);
        // Uninstall removes the original package if it is installed; otherwise it removes the AIO
        // package.
        if (gameState.isInstalledOriginal()) {
            AndroidUtil.uninstallPackage(this, game.getOriginalPackage());
        } else {
            AndroidUtil.uninstallPackage(this, game.getAioPackage());
        }
    }

    private void setupLoaders() {
        // initLoader returns the loader that already exists for this id when the activity is
        // recreated, so the fields stay tied to the live loaders.
        gamesLoader = (AdvancedLoader<?>) getSupportLoaderManager().initLoader(LOADER_GAMES, null, new GamesLoaderCallbacks());
        newsLoader = (AdvancedLoader<?>) getSupportLoaderManager().initLoader(LOADER_NEWS, null, new NewsLoaderCallbacks());
        getSupportLoaderManager().initLoader(LOADER_PACKAGE_LIST, null, new PackageListLoaderCallbacks());
    }

    /**
     * hasNewGames true rebuilds both adapters, false only refreshes their rows. A null games list
     * leaves both lists without an adapter.
     */
    private void updateList(boolean hasNewGames) {
        List<GamehubData.Game> games = GamehubData.getInstance().getGames();

        // The first visible row is captured before any adapter swap and restored afterwards. For
        // example, a list showing row 12 still shows row 12 after a rebuild.
        int position = listView.getFirstVisiblePosition();
        GamesAdapter adapter = (GamesAdapter) listView.getAdapter();
        if (hasNewGames) {
            adapter = games == null ? null : new GamesAdapter(this);
            listView.setAdapter(adapter);
        } else if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        listView.setSelection(position);

        GamesChildAdapter childAdapter = (GamesChildAdapter) listChildView.getAdapter();
        if (hasNewGames) {
            childAdapter = games == null ? null : new GamesChildAdapter(this, this);
            listChildView.setAdapter(childAdapter);
        } else if (childAdapter != null) {
            childAdapter.onDataSetChanged();
        }

        if (hasNewGames) {
            // The referrer scroll runs only after fresh game data, not after package-list
            // refreshes.
            scrollToReferrer();
        }
    }

    private void scrollToReferrer() {
        GamesAdapter adapter = (GamesAdapter) listView.getAdapter();
        // Needs an armed scroll, a referrer name and an adapter; if any one is missing, nothing
        // happens.
        if (scrollToReferrerPackage && referrerPackageName != null && adapter != null) {
            adapter.setPositionWithPackage(listView, referrerPackageName);
        }
    }

    private void updateNews(final List<GamehubNews.News> news) {
        // A null or empty news list shows nothing and keeps the stored date unchanged.
        if (news == null || news.size() == 0) {
            return;
        }
        final String lastNewsDate = preferences.getString(KEY__LAST_NEWS_DATE, null);
        final String newsDate = news.get(0).getDate();
        // The first item's date is compared as a string against the stored one. A stored value
        // equal to it or later means the news was already seen.
        if (lastNewsDate != null && lastNewsDate.compareTo(newsDate) >= 0) {
            return;
        }

        // Posted so the dialog transaction commits after the loader callback returns, not inside
        // it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // Any existing dialog with the same tag is removed in the same transaction, so
                // only one news dialog is open at a time.
                Fragment prev = getSupportFragmentManager().findFragmentByTag(FRAGMENT_DIALOG);
                if (prev != null) {
                    transaction.remove(prev);
                }
                try {
                    NewsDialogFragment.newInstance(news, lastNewsDate).show(transaction, FRAGMENT_DIALOG);
                } catch (IllegalStateException e) {
                    // The news date is left unsaved, so the dialog is offered again on a later load.
                    Log.e(TAG, "NewsDialogFragment failed to show()", e);
                    return;
                }
                preferences.edit().putString(KEY__LAST_NEWS_DATE, newsDate).apply();
            }
        });
    }

    private class PackageListLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<PackageInfo>> {
        @Override
        public Loader<List<PackageInfo>> onCreateLoader(int id, Bundle args) {
            return AdvancedLoader.createLoader(MainActivity.this, new PackageListLoaderOperation(MainActivity.this),
                    new PackageListLoaderOperation.InstalledPackagesLoaderObserver());
        }

        @Override
        public void onLoadFinished(Loader<List<PackageInfo>> loader, List<PackageInfo> data) {
            // New package info changes which games count as installed. updateUi redraws the lock
            // buttons, and updateList(false) refreshes rows without rebuilding adapters.
            GamehubData.getInstance().setPackages(data);
            updateUi();
            updateList(false);
        }

        @Override
        public void onLoaderReset(Loader<List<PackageInfo>> loader) {
        }
    }

    private class NewsLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<GamehubNews.News>> {
        @Override
        public Loader<List<GamehubNews.News>> onCreateLoader(int id, Bundle args) {
            return AdvancedLoader.createLoader(MainActivity.this, new NewsLoaderOperation());
        }

        @Override
        public void onLoadFinished(Loader<List<GamehubNews.News>> loader, List<GamehubNews.News> data) {
            // News is stored in the singleton on every load, whether or not the dialog is shown.
            GamehubNews.getInstance().setNews(data);
            updateNews(data);
        }

        @Override
        public void onLoaderReset(Loader<List<GamehubNews.News>> loader) {
        }
    }

    private class GamesLoaderCallbacks implements LoaderManager.LoaderCallbacks<GamehubData.Data> {
        @Override
        public Loader<GamehubData.Data> onCreateLoader(int id, Bundle args) {
            AdvancedLoader<GamehubData.Data> loader =
                    AdvancedLoader.createLoader(MainActivity.this, new GamesLoaderOperation());
            // Data from GamehubData.loadData(false) is handed to the loader through preloadData
            // before the loader is returned.
            GamehubData.Data localData = GamehubData.getInstance().loadData(false);
            loader.preloadData(localData);
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<GamehubData.Data> loader, GamehubData.Data data) {
            GamehubData.getInstance().setData(data);
            updateUi();
            // Game data counts as new, so both adapters are rebuilt and the referrer scroll is
            // tried again.
            updateList(true);
        }

        @Override
        public void onLoaderReset(Loader<GamehubData.Data> loader) {
        }
    }
}
