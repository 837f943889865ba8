/*
 * Holds the app's games catalogue as a singleton. It keeps the raw catalogue JSON in its own
 * private shared preferences, seeds that cache from a bundled asset, refreshes it from the network
 * on request, and parses it into a Data of Game entries plus paid package names. init must run
 * once before getInstance is used; initData seeds the cache, loadData returns a parsed Data that
 * callers store with setData, and setPackages supplies the installed package list. getGameState
 * and getInstalledGames match each Game's two package names against that list to decide what is
 * installed.
 */
package com.soltelix.pack.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.soltelix.pack.util.AndroidUtil;
import com.soltelix.pack.util.IOUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GamehubData {

    private static final String TAG = "Gamehub-Data";
    /**
     * The cache holds the JSON text rather than parsed objects, so every read of it parses the
     * text again.
     */
    private static final String KEY__DATA = "gamesData";
    private static final String JSON__CATEGORIES = "categories";
    private static final String JSON__NAME = "name";
    private static final String JSON__APPS = "apps";
    private static final String JSON__ORIGINAL_PACKAGE = "originalPackage";
    private static final String JSON__AIO_PACKAGE = "allInOnePackage";
    private static final String JSON__DISPLAY_NAME = "displayName";
    private static final String JSON__ICON = "icon";
    private static final String JSON__PRICE = "price";
    private static final String JSON__PAID_PACKAGES = "paidPackages";
    private static final String DATA_FILE = "data.json";

    /**
     * Written only by init and read only by getInstance, both under the class lock.
     */
    private static GamehubData INSTANCE;

    private final Context context;
    private final SharedPreferences preferences;

    /**
     * Stays null until setPackages is called; getGameState treats null as unknown and reports
     * nothing installed.
     */
    private List<PackageInfo> packages;
    /**
     * Changes only through setData; loadData returns a new Data without storing it here.
     */
    private Data data;

    public static void init(Context context) {
        synchronized (GamehubData.class) {
            // A second init throws instead of replacing the instance, so every caller keeps the
            // first context and preferences.
            if (INSTANCE != null) throw new IllegalStateException();

            INSTANCE = new GamehubData(context);
        }
    }

    public static GamehubData getInstance() {
        synchronized (GamehubData.class) {
            if (INSTANCE == null) throw new IllegalStateException();

            return INSTANCE;
        }
    }

    private GamehubData(Context context) {
        this.context = context.getApplicationContext();
        // The preferences file is named after the class's fully qualified name, so its keys never
        // mix with the default preferences.
        preferences = context.getSharedPreferences(
                GamehubData.class.getName(),
                Context.MODE_PRIVATE
        );
    }

    public Context getContext() {
        return context;
    }

    /**
     * Init data from assets or preference cache.
     */
    public void initData() {
        // Here the parse result is discarded, because the parse only checks that the cached text
        // is valid. Text that fails to parse is removed so the block below can refill the cache
        // from the asset.
        if (preferences.contains(KEY__DATA)) {
            try {
                String jsonStr = preferences.getString(KEY__DATA, null);
                //noinspection ResultOfMethodCallIgnored
                parseData(jsonStr);
            } catch (JSONException e) {
                Log.w(TAG, "Failed to parse cached games data, resetting cache", e);
                preferences.edit().remove(KEY__DATA).apply();
            }
        }

        // Runs when there was no cache or the bad cache was just removed. The asset text is stored
        // unparsed, so a malformed asset is only noticed at the next parse.
        if (!preferences.contains(KEY__DATA)) {
            InputStream in = null;
            try {
                in = getContext().getAssets().open(DATA_FILE);
                String jsonStr = IOUtil.readString(in);
                preferences.edit().putString(KEY__DATA, jsonStr).apply();
            } catch (IOException e) {
                Log.e(TAG, "Failed to read default games data", e);
            } finally {
                IOUtil.close(in);
            }
        }
    }

    /**
     * Load data from network or preference cache.
     */
    public Data loadData(boolean useNetwork) {
        Data data = null;

        // When useNetwork is false or there is no connection, the network is skipped and only the
        // cached copy is used.
        if (useNetwork && AndroidUtil.isNetworkConnected(context)) {
            String jsonStr = null;
            try {
                jsonStr = IOUtil.readUrlString(new URL("https://gamepack.example/data4.json"));
            } catch (MalformedURLException e) {
                Log.e(TAG, "Failed to load data", e);
            } catch (IOException e) {
                Log.e(TAG, "Failed to load data", e);
            }

            // A failed download leaves jsonStr null, and skipping the parse keeps data null so the
            // cache fallback below runs.
            if (jsonStr != null) {
                try {
                    data = parseData(jsonStr);
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to parse json", e);
                }
            }

            // Data is loaded some how. Save it.
            if (data != null) {
                // Only text that parsed successfully is cached, so a bad download never overwrites
                // a good cached document.
                preferences.edit().putString(KEY__DATA, jsonStr).apply();
            }
        }

        // No network or failed to load, load from cache.
        if (data == null) {
            // If the key is absent, jsonStr is null and parseData returns a Data whose two lists
            // are both null, not null itself. Malformed cached text instead makes this method
            // return null.
            String jsonStr = preferences.getString(KEY__DATA, null);
            try {
                data = parseData(jsonStr);
            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse json", e);
            }
        }

        return data;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public List<Game> getGames() {
        // Reads through the singleton, which is this same object once init has run.
        Data data = GamehubData.getInstance().getData();
        return data == null ? null : data.getGames();
    }

    public List<String> getPaidPackages() {
        Data data = GamehubData.getInstance().getData();
        return data == null ? null : data.getPaidPackages();
    }

    public void setPackages(List<PackageInfo> packages) {
        this.packages = packages;
    }

    /**
     * @return both flags {@code false} if {@link #setPackages(List)} has not been called.
     */
    public GameState getGameState(Game game) {
        GameState state;

        if (packages == null) {
            // setPackages(List) is not called, don't know if games are installed.
            state = new GameState(false, false);
        } else {
            // The original and aio packages are looked up independently, so both flags can be true
            // at once. A name only counts as installed on an exact match with an entry's package
            // name.
            PackageInfo packageInfoOriginal = findPackageInfo(game.getOriginalPackage());
            boolean installedOriginal = packageInfoOriginal != null;

            PackageInfo packageInfoAio = findPackageInfo(game.getAioPackage());
            boolean installedAio = packageInfoAio != null;

            state = new GameState(installedOriginal, installedAio);
        }

        return state;
    }

    public List<Game> getInstalledGames() {
        List<Game> installedGames = new ArrayList<>();

        if (data != null && data.getGames() != null) {
            for (Game game : data.getGames()) {
                GameState gameState = getGameState(game);
                // A game is kept when either of its packages is installed. If setPackages was
                // never called, both flags are false and the list stays empty; it is also empty
                // when data or its games are null.
                if (!gameState.isInstalledOriginal() && !gameState.isInstalledAio()) continue;

                installedGames.add(game);
            }
        }

        return installedGames;
    }

    private PackageInfo findPackageInfo(String packageName) {
        // This is a linear scan, and getInstalledGames makes two lookups per game. It is reached
        // only after getGameState has checked that packages is non-null.
        for (PackageInfo info : packages) {
            //noinspection ConstantConditions
            if (info.packageName.equals(packageName)) {
                return info;
            }
        }

        return null;
    }

    /**
     * The same string is parsed twice, once for each list, and a JSONException from either one
     * aborts the whole Data. Null input gives a Data with two null lists.
     */
    private Data parseData(String jsonStr) throws JSONException {
        return new Data(
                parseGamesData(jsonStr),
                parsePaidPackagesData(jsonStr)
        );
    }

    private List<Game> parseGamesData(String jsonStr) throws JSONException {
        List<Game> gamesData;

        if (jsonStr == null) {
            gamesData = null;
        } else {
            JSONObject json = new JSONObject(jsonStr);
            gamesData = new ArrayList<>();

            // A document without a categories array throws here rather than yielding an empty
            // list.
            JSONArray categoriesJson = json.getJSONArray(JSON__CATEGORIES);
            for (int categoryIndex = 0; categoryIndex < categoriesJson.length(); ++categoryIndex) {
                // categoryIndex is the position in the categories array, so every game in the
                // third category gets index 2 and that category's name.
                JSONObject categoryJson = (JSONObject) categoriesJson.get(categoryIndex);
                String categoryName = categoryJson.getString(JSON__NAME);

                JSONArray gamesJson = categoryJson.getJSONArray(JSON__APPS);
                for (int gameIndex = 0; gameIndex < gamesJson.length(); ++gameIndex) {
                    JSONObject gameJson = (JSONObject) gamesJson.get(gameIndex);
                    String originalPackage = gameJson.getString(JSON__ORIGINAL_PACKAGE);
                    String aioPackage = gameJson.getString(JSON__AIO_PACKAGE);
                    String displayName = gameJson.getString(JSON__DISPLAY_NAME);
                    String icon = gameJson.getString(JSON__ICON);
                    // The price is read as a double and narrowed to float, so 1.99 becomes the
                    // nearest float value. A missing or non-numeric price throws and fails the
                    // whole parse.
                    float price = (float) gameJson.getDouble(JSON__PRICE);
                    Game game = new Game(
                            categoryIndex,
                            categoryName,
                            originalPackage,
                            aioPackage,
                            displayName,
                            icon,
                            price
                    );
                    gamesData.add(game);
                }
            }
        }

        return gamesData;
    }

    private List<String> parsePaidPackagesData(String jsonStr) throws JSONException {
        List<String> paidPackagesData;

        if (jsonStr == null) {
            paidPackagesData = null;
        } else {
            paidPackagesData = new ArrayList<>();
            JSONObject json = new JSONObject(jsonStr);

            // paidPackages is required: an empty array gives an empty list, while a missing key
            // throws.
            JSONArray paidPackagesJson = json.getJSONArray(JSON__PAID_PACKAGES);
            for (int paidPackageIndex = 0; paidPackageIndex < paidPackagesJson.length(); ++paidPackageIndex) {
                String paidPackage = paidPackagesJson.getString(paidPackageIndex);
                paidPackagesData.add(paidPackage);
            }
        }

        return paidPackagesData;
    }

    /**
     * Plain holder of the two parsed lists; either list is null when it was parsed from null text.
     */
    public static class Data {
        private final List<Game> games;
        private final List<String> paidPackages;

        public Data(List<Game> games, List<String> paidPackages) {
            this.games = games;
            this.paidPackages = paidPackages;
        }

        public List<Game> getGames() {
            return games;
        }

        public List<String> getPaidPackages() {
            return paidPackages;
        }
    }

    /**
     * Immutable record of one catalogue entry. It implements Serializable, and all of its fields
     * are primitives or Strings.
     */
    public static class Game implements Serializable {

        private final int categoryIndex;
        private final String categoryName;

        private final String originalPackage;
        private final String aioPackage;

        private final String displayName;
        private final String icon;
        private final float price;

        /**
         * Within this file, only parseGamesData creates games.
         */
        protected Game(int categoryIndex,
                       String categoryName,
                       String originalPackage,
                       String aioPackage,
                       String displayName,
                       String icon,
                       float price) {
            this.categoryIndex = categoryIndex;
            this.categoryName = categoryName;

            this.originalPackage = originalPackage;
            this.aioPackage = aioPackage;

            this.displayName = displayName;
            this.icon = icon;
            this.price = price;
        }

        public int getCategoryIndex() {
            return categoryIndex;
        }

        public String getCategoryName() {
            return categoryName;
        }

        public String getOriginalPackage() {
            return originalPackage;
        }

        public String getAioPackage() {
            return aioPackage;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getIcon() {
            return icon;
        }

        public float getPrice() {
            return price;
        }
    }

    /**
     * This is a non-static inner class, so each instance belongs to a GamehubData. Its two flags
     * are computed when getGameState runs and are not updated afterwards.
     */
    public class GameState {

        private final boolean installedOriginal;
        private final boolean installedAio;

        public GameState(boolean installedOriginal, boolean installedAio) {
            this.installedOriginal = installedOriginal;
            this.installedAio = installedAio;
        }

        public boolean isInstalledOriginal() {
            return installedOriginal;
        }

        public boolean isInstalledAio() {
            return installedAio;
        }
    }
}
