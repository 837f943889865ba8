/*
 * Background operation for an AdvancedLoader that returns GamehubNews's loaded news list, run on
 * the loader's worker thread.
 */
package com.soltelix.pack.activity;

import com.soltelix.pack.data.GamehubNews;
import com.soltelix.pack.util.loader.AdvancedLoader;

import java.util.List;

class NewsLoaderOperation implements AdvancedLoader.Operation<List<GamehubNews.News>> {

    @Override
    public List<GamehubNews.News> run() {
        return GamehubNews.getInstance().loadNewsData();
    }
}
