/*
 * Background operation for an AdvancedLoader that returns GamehubData's loadData(true) result from
 * the worker thread.
 */
package com.soltelix.pack.activity;

import com.soltelix.pack.data.GamehubData;
import com.soltelix.pack.util.loader.AdvancedLoader;

class GamesLoaderOperation implements AdvancedLoader.Operation<GamehubData.Data> {

    @Override
    public GamehubData.Data run() {
        return GamehubData.getInstance().loadData(true);
    }
}
