/*
 * Manages the news feed with a singleton that keeps the raw news JSON in its own private shared
 * preferences. It seeds that cache from a bundled asset, refreshes it from the network, and parses
 * it into News entries, each with a date, an importance flag, a title and a list of item strings.
 * init must run once before getInstance; loadNewsData returns a freshly parsed list, while setNews
 * and getNews hold whatever list callers store.
 */
package com.soltelix.pack.data;

import android.content.Context;
import android.content.SharedPreferences;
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

public final class GamehubNews {

    private static final String TAG = "Gamehub-News";
    private static final String KEY__NEWS = "news";
    private static final String JSON__NEWS = "news";
    private static final String JSON__ITEMS = "items";
    private static final String JSON__DATE = "date";
    private static final String JSON__IMPORTANT = "important";
    private static final String JSON__TITLE = "title";
    private static final String DATA_FILE = "news.json";

    private static GamehubNews INSTANCE;

    private final Context context;
    private final SharedPreferences preferences;

    /**
     * Stays null until setNews; loadNewsData never assigns it.
     */
    private List<News> news;

    public static void init(Context context) {
        synchronized (GamehubNews.class) {
            if (INSTANCE != null) throw new IllegalStateException();

            INSTANCE = new GamehubNews(context);
        }
    }

    public static GamehubNews getInstance() {
        synchronized (GamehubNews.class) {
            if (INSTANCE == null) throw new IllegalStateException();

            return INSTANCE;
        }
    }

    private GamehubNews(Context context) {
        this.context = context.getApplicationContext();
        preferences = context.getSharedPreferences(
                GamehubNews.class.getName(),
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
        // The parse result is discarded because this only checks that the cached text is valid.
        // Text that fails to parse is removed so the asset can refill the cache below.
        if (preferences.contains(KEY__NEWS)) {
            try {
                String jsonStr = preferences.getString(KEY__NEWS, null);
                parseNewsData(jsonStr);
            } catch (JSONException e) {
                Log.w(TAG, "Failed to parse cached news data, resetting cache", e);
                preferences.edit().remove(KEY__NEWS).apply();
            }
        }

        // Runs when there was no cache or the bad cache was just removed; the asset text is stored
        // unparsed.
        if (!preferences.contains(KEY__NEWS)) {
            InputStream in = null;
            try {
                in = getContext().getAssets().open(DATA_FILE);
                String jsonStr = IOUtil.readString(in);
                preferences.edit().putString(KEY__NEWS, jsonStr).apply();
            } catch (IOException e) {
                Log.e(TAG, "Failed to read default news data", e);
            } finally {
                IOUtil.close(in);
            }
        }
    }

    /**
     * Load data from network or preference cache.
     */
    public List<News> loadNewsData() {
        List<News> newsData = null;

        // Unlike the catalogue loader, there is no flag here: the network is always tried when a
        // connection is reported.
        if (AndroidUtil.isNetworkConnected(context)) {
            String jsonStr = null;
            try {
                jsonStr = IOUtil.readUrlString(new URL("https://gamepack.example/news.json"));
            } catch (MalformedURLException e) {
                Log.e(TAG, "Failed to load data", e);
            } catch (IOException e) {
                Log.e(TAG, "Failed to load data", e);
            }

            // The parse runs even when the download failed. A null jsonStr yields a null list,
            // which skips the save and falls through to the cache.
            try {
                newsData = parseNewsData(jsonStr);
            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse json", e);
            }

            // Data is loaded some how. Save it.
            if (newsData != null) {
                // Only text that parsed into a list replaces the cached copy.
                preferences.edit().putString(KEY__NEWS, jsonStr).apply();
            }
        }

        // No network or failed to load, load from cache.
        if (newsData == null) {
            // An absent key gives null text and so a null result. A malformed cache also leaves
            // newsData null, so the method returns null when neither source has usable data.
            String jsonStr = preferences.getString(KEY__NEWS, null);
            try {
                newsData = parseNewsData(jsonStr);
            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse json", e);
            }
        }

        return newsData;
    }

    public List<News> getNews() {
        return news;
    }

    public void setNews(List<News> news) {
        this.news = news;
    }

    private List<News> parseNewsData(String jsonStr) throws JSONException {
        List<News> newsData;

        if (jsonStr == null) {
            newsData = null;
        } else {
            newsData = new ArrayList<>();
            JSONObject json = new JSONObject(jsonStr);

            // Every element must carry date, important, title and items; a single missing field
            // throws and fails the whole parse.
            JSONArray newsJson = json.getJSONArray(JSON__NEWS);
            for (int newsIndex = 0; newsIndex < newsJson.length(); ++newsIndex) {
                JSONObject newsItemJson = (JSONObject) newsJson.get(newsIndex);
                // The date is kept as the raw string, with no parsing or format check.
                String date = newsItemJson.getString(JSON__DATE);
                boolean important = newsItemJson.getBoolean(JSON__IMPORTANT);
                String title = newsItemJson.getString(JSON__TITLE);
                JSONArray itemsJson = newsItemJson.getJSONArray(JSON__ITEMS);
                List<String> items = new ArrayList<>();
                for (int itemIndex = 0; itemIndex < itemsJson.length(); ++itemIndex) {
                    // Items keep their array order, and an empty items array gives an empty list.
                    items.add(itemsJson.getString(itemIndex));
                }
                News news = new News(date, important, title, items);
                newsData.add(news);
            }
        }

        return newsData;
    }

    /**
     * One feed entry, in the same order as the JSON array. Its items list is the one built by
     * parseNewsData.
     */
    public static class News implements Serializable {
        private final String date;
        private final boolean important;
        private final String title;
        private final List<String> items;

        public News(String date, boolean important, String title, List<String> items) {
            this.date = date;
            this.important = important;
            this.title = title;
            this.items = items;
        }

        public String getDate() {
            return date;
        }

        public boolean isImportant() {
            return important;
        }

        public String getTitle() {
            return title;
        }

        public List<String> getItems() {
            return items;
        }
    }
}
