/*
 * Stores two values, a legacy trial start time and a minimum discount level, in the default shared
 * preferences and mirrors them to a file on external storage. Each getter first reloads the file
 * into the preferences, so the file takes precedence whenever it is readable, and then returns the
 * preference value. Each setter writes its preference and then rewrites the whole file from both
 * preference values. init must run once before getInstance.
 */
package com.soltelix.pack.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public class PersistentData {

    public static final String TAG = "all-in-one-data";

    /**
     * The path is relative to the external storage root, and one file holds both values.
     */
    private static final String DATA_PATH = ".ijpack/data";

    private static final String KEY__LEGACY_TRIAL_TIME_START = "trialTimeStart";
    private static final String KEY__MIN_DISCOUNT_LEVEL = "minDiscountLevel";

    private static PersistentData INSTANCE;

    private Context context;
    private SharedPreferences preferences;

    public static void init(Context context) {
        synchronized (PersistentData.class) {
            if (INSTANCE != null) throw new IllegalStateException();

            INSTANCE = new PersistentData(context);
        }
    }

    public static PersistentData getInstance() {
        synchronized (PersistentData.class) {
            if (INSTANCE == null) throw new IllegalStateException();

            return INSTANCE;
        }
    }

    private PersistentData(Context context) {
        this.context = context.getApplicationContext();
        // These are the app's default shared preferences, not a file private to this class.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public long getLegacyTrialTimeStart() {
        // File values overwrite the preferences before this read. If storage is unmounted or the
        // file is missing or unreadable, the current preference value, defaulting to 0, is
        // returned.
        readPersistentData();

        return preferences.getLong(KEY__LEGACY_TRIAL_TIME_START, 0);
    }

    public void setLegacyTrialTimeStart(long legacyTrialTimeStart) {
        // apply updates the in-memory preferences at once, so writePersistentData reads the new
        // value right away even though the disk write is asynchronous.
        preferences.edit().putLong(KEY__LEGACY_TRIAL_TIME_START, legacyTrialTimeStart).apply();
        writePersistentData();
    }

    public int getMinDiscountLevel() {
        readPersistentData();

        return preferences.getInt(KEY__MIN_DISCOUNT_LEVEL, 0);
    }

    public void setMinDiscountLevel(int minDiscountLevel) {
        preferences.edit().putInt(KEY__MIN_DISCOUNT_LEVEL, minDiscountLevel).apply();
        writePersistentData();
    }

    @SuppressWarnings("unchecked")
    private boolean readPersistentData() {
        // The getters discard the boolean result, so every failure here is only logged.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Log.e(TAG, "External storage not mounted");
            return false;
        }

        File dataFile = new File(Environment.getExternalStorageDirectory(), DATA_PATH);
        if (!dataFile.exists()) {
            Log.w(TAG, "Persistent data not found");
            return false;
        }

        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(dataFile)));
            // The file holds one serialized Map whose values are a Long and an Integer, the same
            // boxed types writePersistentData stores.
            Map<String, Object> data = (Map<String, Object>) in.readObject();

            long legacyTrialTimeStart;
            {
                Long t = (Long) data.get(KEY__LEGACY_TRIAL_TIME_START);
                // A missing key falls back to 0, the same default the getters use, so an absent
                // entry looks the same as a stored zero.
                legacyTrialTimeStart = t == null ? 0 : t;
            }

            int minDiscountLevel;
            {
                Integer l = (Integer) data.get(KEY__MIN_DISCOUNT_LEVEL);
                minDiscountLevel = l == null ? 0 : l;
            }

            // Both keys are written back together, so reading one value also refreshes the other
            // in the preferences.
            preferences.edit()
                    .putLong(KEY__LEGACY_TRIAL_TIME_START, legacyTrialTimeStart)
                    .putInt(KEY__MIN_DISCOUNT_LEVEL, minDiscountLevel)
                    .apply();

            return true;
        } catch (IOException e) {
            Log.e(TAG, "Failed to read persistent data", e);
            return false;
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Failed to read persistent data", e);
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    private boolean writePersistentData() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Log.e(TAG, "External storage not mounted");
            return false;
        }

        File dataFile = new File(Environment.getExternalStorageDirectory(), DATA_PATH);
        // The parent directory is created if missing; this step fails only if the directory
        // neither exists nor can be made.
        if (!dataFile.getParentFile().isDirectory() && !dataFile.getParentFile().mkdirs()) {
            Log.e(TAG, "Failed to create persistent data directory");
            return false;
        }

        ObjectOutputStream out = null;
        try {
            // FileOutputStream truncates the file, so it only ever holds the latest map.
            out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(dataFile)));
            Map<String, Object> data = new HashMap<>();
            // Both values come from the preferences, so setting one also rewrites the other with
            // its current preference value, or 0 if it was never set.
            data.put(KEY__LEGACY_TRIAL_TIME_START, preferences.getLong(KEY__LEGACY_TRIAL_TIME_START, 0));
            data.put(KEY__MIN_DISCOUNT_LEVEL, preferences.getInt(KEY__MIN_DISCOUNT_LEVEL, 0));
            out.writeObject(data);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Failed to read persistent data", e);
            return false;
        } finally {
            // The buffered bytes reach the file when the stream is closed here, after writeObject
            // has returned.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignore) {
                }
            }
        }
    }
}
