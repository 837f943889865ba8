/*
 * Drives MainActivity under Robolectric through the parent list, the child grid, the lock that
 * switches between them, the news and rating dialogs, the referrer scroll and the immersive flags.
 * Most tests call hub(), which stores a subscription so billing is skipped and waits until the
 * bundled catalog fills the list. With four games in two categories the list holds six rows:
 * headers at 0 and 3, and games at 1, 2, 4 and 5 (memory, shapes, letters, numbers). Packages
 * installed after launch are picked up by the running activity, and the waits cover that delay.
 */
package com.soltelix.pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.soltelix.pack.activity.MainActivity;
import com.soltelix.pack.data.GamehubNews;
import com.soltelix.pack.data.PersistentData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

public class MainActivityTest extends AppHarness {

    /** The hub behind a stored subscription, its list filled and the installed packages known. */
    private static MainActivity hub() {
        subscribe();
        MainActivity main = launch(null).get();
        ListView list = main.findViewById(R.id.list);
        // Six rows are two category headers plus four bundled games; waiting on the count also
        // waits for the catalog loader to deliver.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6);
        return main;
    }

    /**
     * Binds a new row view from the adapter instead of reading the laid-out list, so rows scrolled
     * out of view can still be checked.
     */
    private static View row(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.list);
        return list.getAdapter().getView(position, null, list);
    }

    private static boolean visible(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void touch(View view, int action) {
        // A single-pointer event at (1, 1) stamped with the current uptime, so any hold timing
        // starts now.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
    }

    /**
     * Advances the paused main looper by this much, running the delayed posts that the hold and
     * dialog code wait on.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void listGroupsGamesAndFollowsInstalledPackages() throws Exception {
        install("com.soltelix.aio.memory");
        MainActivity main = hub();
        // Rows 0 and 3 are the category headers; row 1 is the first game.
        assertEquals("Puzzles", ((TextView) row(main, 0).findViewById(R.id.name)).getText().toString());
        assertEquals("Learning", ((TextView) row(main, 3).findViewById(R.id.name)).getText().toString());
        assertEquals("Memory Match", ((TextView) row(main, 1).findViewById(R.id.text)).getText().toString());
        // Memory's all-in-one package is installed, so its row shows play and uninstall, while
        // shapes at row 2, with nothing installed, offers install.
        waitFor(() -> visible(row(main, 1), R.id.play));
        assertTrue(visible(row(main, 1), R.id.uninstall));
        assertFalse(visible(row(main, 1), R.id.install));
        assertTrue(visible(row(main, 2), R.id.install));

        // Installing after launch still switches the row to play, so the activity follows package
        // changes while it runs.
        install("com.soltelix.shapes");
        waitFor(() -> visible(row(main, 2), R.id.play));
    }

    @Test
    public void playLaunchesTheAllInOnePackageFirst() throws Exception {
        install("com.soltelix.memory");
        install("com.soltelix.aio.memory");
        install("com.soltelix.shapes");
        MainActivity main = hub();
        waitFor(() -> visible(row(main, 2), R.id.play));
        // Memory has both packages and its all-in-one package is launched; shapes has only its
        // original, which is launched instead.
        row(main, 1).findViewById(R.id.play).performClick();
        assertEquals("com.soltelix.aio.memory", nextStarted(main).getComponent().getPackageName());
        row(main, 2).findViewById(R.id.play).performClick();
        assertEquals("com.soltelix.shapes", nextStarted(main).getComponent().getPackageName());
    }

    @Test
    public void installOpensTheStorePageOfTheAllInOnePackage() {
        MainActivity main = hub();
        // Row 4 is letters, with nothing installed; the store page opened is that of its
        // all-in-one package, not the original.
        row(main, 4).findViewById(R.id.install).performClick();
        Intent store = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.soltelix.aio.letters", store.getDataString());
    }

    @Test
    public void uninstallPrefersTheOriginalPackage() throws Exception {
        install("com.soltelix.memory");
        install("com.soltelix.aio.memory");
        install("com.soltelix.aio.shapes");
        MainActivity main = hub();
        waitFor(() -> visible(row(main, 2), R.id.uninstall));
        // Memory has both packages and the original is removed first; shapes has only its
        // all-in-one package, which is removed.
        row(main, 1).findViewById(R.id.uninstall).performClick();
        Intent uninstall = nextStarted(main);
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.soltelix.memory", uninstall.getDataString());
        row(main, 2).findViewById(R.id.uninstall).performClick();
        assertEquals("package:com.soltelix.aio.shapes", nextStarted(main).getDataString());
    }

    @Test
    public void holdingTheLockSwitchesModesAndIsKept() throws Exception {
        install("com.soltelix.letters");
        MainActivity main = hub();
        // The visible parent tutorial shows the hub is fully up in parent mode before the lock is
        // touched.
        waitFor(() -> main.findViewById(R.id.parent_tutorial).getVisibility() == View.VISIBLE);
        View opened = main.findViewById(R.id.lock_opened);

        // Pressing shows the hold popup; releasing after 1.5 s is too early, so the hub stays in
        // parent mode and the popup hides again.
        touch(opened, MotionEvent.ACTION_DOWN);
        assertEquals(View.VISIBLE, main.findViewById(R.id.lock_popup_opened).getVisibility());
        idleFor(1500);
        touch(opened, MotionEvent.ACTION_UP);
        idleFor(2500);
        assertEquals(View.VISIBLE, main.findViewById(R.id.parent_views).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.lock_popup_opened).getVisibility());

        touch(opened, MotionEvent.ACTION_DOWN);
        // A move far off the view cancels the hold without any release.
        opened.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, -500, 1, 0));
        idleFor(2500);
        assertEquals(View.VISIBLE, main.findViewById(R.id.parent_views).getVisibility());

        // Held for 2 s, the lock switches to child mode and swaps the parent tutorial for the
        // child one.
        touch(opened, MotionEvent.ACTION_DOWN);
        idleFor(2000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.child_views).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.parent_views).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.parent_tutorial).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.child_tutorial).getVisibility());

        // A new hub opens in child mode, so the mode is stored, and the child tutorial is not
        // shown a second time.
        MainActivity again = hub();
        assertEquals(View.VISIBLE, again.findViewById(R.id.child_views).getVisibility());
        assertEquals(View.INVISIBLE, again.findViewById(R.id.child_tutorial).getVisibility());
        View closed = again.findViewById(R.id.lock_closed);
        // Holding the closed lock for the same 2 s switches back to parent mode.
        touch(closed, MotionEvent.ACTION_DOWN);
        idleFor(2000);
        assertEquals(View.VISIBLE, again.findViewById(R.id.parent_views).getVisibility());
    }

    @Test
    public void childGridShowsInstalledGamesAndPlaysThem() throws Exception {
        // Storing the locked flag before launch opens the hub straight into child mode.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("gameLocked", true).apply();
        install("com.soltelix.numbers");
        MainActivity main = hub();
        RecyclerView grid = main.findViewById(R.id.list_child);
        // Only the one installed game is in the grid; the child count also waits for it to be laid
        // out so it can be clicked.
        waitFor(() -> grid.getAdapter().getItemCount() == 1 && grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();
        assertEquals("com.soltelix.numbers", nextStarted(main).getComponent().getPackageName());
    }

    /**
     * Text of the dialog fragment tagged dialog, or null while none is shown.
     */
    private static String newsShown(MainActivity main) {
        DialogFragment news = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        return news == null ? null
                : ((TextView) news.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void newsIsShownOnceUntilANewerDate() {
        MainActivity main = hub();
        waitFor(() -> newsShown(main) != null);
        // A first-time user is shown both bundled items, and the newest item's date is stored as
        // the last one shown.
        assertTrue(newsShown(main).contains("New game: Numbers"));
        assertTrue(newsShown(main).contains("Child lock"));
        assertEquals("2026-08-01", PreferenceManager.getDefaultSharedPreferences(main).getString("lastNewsDate", null));

        // Clearing the loaded news makes the next hub load it again; the wait sees that reload,
        // and the short idle gives a dialog time to appear if one would.
        GamehubNews.getInstance().setNews(null);
        MainActivity again = hub();
        waitFor(() -> GamehubNews.getInstance().getNews() != null);
        idleFor(100);
        assertNull(newsShown(again));
    }

    @Test
    public void newsDialogHoldsOnlyTheItemsNewerThanTheLastShown() {
        // A stored date between the two bundled items' dates leaves only the newer item in the
        // dialog.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("lastNewsDate", "2026-07-01").apply();
        MainActivity main = hub();
        waitFor(() -> newsShown(main) != null);
        assertTrue(newsShown(main).contains("New game: Numbers"));
        assertFalse(newsShown(main).contains("Child lock"));
    }

    @Test
    @Config(qualifiers = "h240dp")
    public void referrerGameIsScrolledToAndBlinksUntilTheListIsTouched() {
        subscribe();
        // The extra names the all-in-one package of numbers, whose row, 5, the hub scrolls to and
        // blinks.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.soltelix.pack")
                .putExtra("com.soltelix.pack.REFERRER_PACKAGE_NAME", "com.soltelix.aio.numbers");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create().start().resume();
        ListView list = controller.get().findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null);
        // Not laid out yet, so the row blinks when the list binds it.
        View back = list.getAdapter().getView(5, null, list).findViewById(R.id.back);
        assertNotNull(back.getAnimation());
        assertEquals(1f, back.getAlpha(), 0f);
        // Once laid out, the list has scrolled down toward row 5.
        controller.visible();
        assertTrue(list.getFirstVisiblePosition() > 0);

        // The user touches the list and scrolls up; a reload then leaves it there.
        ListAdapter shown = list.getAdapter();
        // The touch stops the blinking and the pending scroll; the content change makes loader 1
        // deliver again, and after the adapter is replaced the list stays where the user left it.
        touch(list, MotionEvent.ACTION_DOWN);
        list.setSelection(0);
        controller.get().getSupportLoaderManager().getLoader(1).onContentChanged();
        waitFor(() -> list.getAdapter() != shown);
        assertEquals(0, list.getFirstVisiblePosition());
    }

    @Test
    public void ratingIsAskedAfterEnoughRunsOutsideALegacyTrial() {
        // Four runs without the rating request build up the run count.
        for (int run = 1; run < 5; run++) {
            hub();
        }
        // A legacy trial that has just started holds the request back on the fifth run; clearing
        // the trial lets the sixth run show the dialog.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PersistentData.getInstance().setLegacyTrialTimeStart(System.currentTimeMillis());
        hub();
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(MainActivityTest::isRating));
        PersistentData.getInstance().setLegacyTrialTimeStart(0);
        MainActivity main = hub();
        AlertDialog rating = (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(MainActivityTest::isRating).findFirst().get();
        // The positive button opens the app's own store page; the idle lets the work posted by the
        // click run.
        rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
        assertEquals("market://details?id=com.soltelix.pack", nextStarted(main).getDataString());

        // After the request has been answered, another run does not ask again.
        ShadowDialog.reset();
        hub();
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(MainActivityTest::isRating));
    }

    /**
     * Picks out the rating dialog by its message text among all the dialogs shown so far.
     */
    private static boolean isRating(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        return message != null && "Please rate it in the store.".equals(message.getText().toString());
    }

    @Test
    public void hubIsImmersiveAndTheBillingScreenIsNot() {
        int sticky = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // Without a stored subscription billing is in front, and the hub does not set the
        // immersive flags.
        MainActivity billingInFront = launch(null).get();
        assertEquals(0, billingInFront.findViewById(android.R.id.content).getSystemUiVisibility() & sticky);
        MainActivity main = hub();
        // Clearing the flags and regaining focus shows that the hub sets them again on a focus
        // gain.
        main.findViewById(android.R.id.content).setSystemUiVisibility(0);
        main.onWindowFocusChanged(true);
        assertEquals(sticky, main.findViewById(android.R.id.content).getSystemUiVisibility() & sticky);
    }
}
