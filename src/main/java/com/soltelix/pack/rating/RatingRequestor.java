/*
 * Counts app runs in the default shared preferences and, once the count reaches five with no
 * answer stored, shows a dialog asking the user to rate the app. Callers bump the count with
 * increaseRunCount and then call check. Either button stores the answered flag so later checks
 * return at once, and only the positive button opens the app's store page.
 */
package com.soltelix.pack.rating;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import com.soltelix.pack.R;
import com.soltelix.pack.util.AndroidUtil;

/**
 * Asks once, after enough runs of the app, to rate it. Either answer ends the asking.
 */
public class RatingRequestor {

    private static final String KEY__RUN_COUNT = "ratingRunCount";
    private static final String KEY__ANSWERED = "ratingAnswered";
    private static final int RUN_COUNT_TO_ASK = 5;

    private final Activity activity;
    private final SharedPreferences preferences;
    /**
     * In-memory guard that stops this instance from showing a second dialog while the first is
     * open, since the answered flag is written only when a button is pressed.
     */
    private boolean asking;

    public RatingRequestor(Activity activity) {
        this.activity = activity;
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    public void increaseRunCount() {
        // Read, add one, write back; apply saves to disk in the background, but the new count is
        // visible to the next read at once.
        preferences.edit().putInt(KEY__RUN_COUNT, preferences.getInt(KEY__RUN_COUNT, 0) + 1).apply();
    }

    public void check() {
        // With RUN_COUNT_TO_ASK at 5, counts 0 to 4 return here, so the fifth counted run is the
        // first to ask.
        if (asking || preferences.getBoolean(KEY__ANSWERED, false)
                || preferences.getInt(KEY__RUN_COUNT, 0) < RUN_COUNT_TO_ASK) {
            return;
        }
        asking = true;

        DialogInterface.OnClickListener answerListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stored before the store page opens, so either answer ends the asking even if
                // opening the page fails.
                preferences.edit().putBoolean(KEY__ANSWERED, true).apply();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    AndroidUtil.openGooglePlay(activity, activity.getPackageName());
                }
            }
        };
        // Made non-cancelable so the dialog can only close through a button, and every way of
        // closing records an answer.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rating_title)
                .setMessage(R.string.rating_text)
                .setPositiveButton(R.string.rating_rate, answerListener)
                .setNegativeButton(R.string.rating_no, answerListener)
                .setCancelable(false)
                .show();
    }
}
