package com.soltelix.pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.soltelix.pack.activity.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class MainActivityTest extends AppHarness {

    /** The hub behind a stored subscription, its list filled and the installed packages known. */
    private static MainActivity hub() {
        subscribe();
        MainActivity main = launch(null).get();
        ListView list = main.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6);
        return main;
    }

    private static View row(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.list);
        return list.getAdapter().getView(position, null, list);
    }

    private static boolean visible(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void listGroupsGamesAndFollowsInstalledPackages() throws Exception {
        install("com.soltelix.aio.memory");
        MainActivity main = hub();
        assertEquals("Puzzles", ((TextView) row(main, 0).findViewById(R.id.name)).getText().toString());
        assertEquals("Learning", ((TextView) row(main, 3).findViewById(R.id.name)).getText().toString());
        assertEquals("Memory Match", ((TextView) row(main, 1).findViewById(R.id.text)).getText().toString());
        waitFor(() -> visible(row(main, 1), R.id.play));
        assertTrue(visible(row(main, 1), R.id.uninstall));
        assertFalse(visible(row(main, 1), R.id.install));
        assertTrue(visible(row(main, 2), R.id.install));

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
        row(main, 1).findViewById(R.id.play).performClick();
        assertEquals("com.soltelix.aio.memory", nextStarted(main).getComponent().getPackageName());
        row(main, 2).findViewById(R.id.play).performClick();
        assertEquals("com.soltelix.shapes", nextStarted(main).getComponent().getPackageName());
    }

    @Test
    public void installOpensTheStorePageOfTheAllInOnePackage() {
        MainActivity main = hub();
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
        waitFor(() -> main.findViewById(R.id.parent_tutorial).getVisibility() == View.VISIBLE);
        View opened = main.findViewById(R.id.lock_opened);

        touch(opened, MotionEvent.ACTION_DOWN);
        assertEquals(View.VISIBLE, main.findViewById(R.id.lock_popup_opened).getVisibility());
        idleFor(1500);
        touch(opened, MotionEvent.ACTION_UP);
        idleFor(2500);
        assertEquals(View.VISIBLE, main.findViewById(R.id.parent_views).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.lock_popup_opened).getVisibility());

        touch(opened, MotionEvent.ACTION_DOWN);
        idleFor(2000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.child_views).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.parent_views).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.parent_tutorial).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.child_tutorial).getVisibility());

        MainActivity again = hub();
        assertEquals(View.VISIBLE, again.findViewById(R.id.child_views).getVisibility());
        assertEquals(View.INVISIBLE, again.findViewById(R.id.child_tutorial).getVisibility());
        View closed = again.findViewById(R.id.lock_closed);
        touch(closed, MotionEvent.ACTION_DOWN);
        idleFor(2000);
        assertEquals(View.VISIBLE, again.findViewById(R.id.parent_views).getVisibility());
    }

    @Test
    public void childGridShowsInstalledGamesAndPlaysThem() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("gameLocked", true).apply();
        install("com.soltelix.numbers");
        MainActivity main = hub();
        RecyclerView grid = main.findViewById(R.id.list_child);
        waitFor(() -> grid.getAdapter().getItemCount() == 1 && grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();
        assertEquals("com.soltelix.numbers", nextStarted(main).getComponent().getPackageName());
    }
}
