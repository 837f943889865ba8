/*
 * Checks the game catalog and news loaders against served, bundled and cached copies, plus each
 * game's install state and the values PersistentData keeps. The tests work on the GamehubData and
 * GamehubNews singletons directly. When the loaders must run as the hub starts, they go through a
 * launched MainActivity instead. Entries put into served are the bodies the loaders receive for
 * those paths.
 */
package com.soltelix.pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.soltelix.pack.activity.MainActivity;
import com.soltelix.pack.data.GamehubData;
import com.soltelix.pack.data.GamehubNews;
import com.soltelix.pack.data.PersistentData;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Arrays;
import java.util.Collections;

public class DataTest extends AppHarness {

    /**
     * One category holding one game whose original package is listed as paid, so the hub's list
     * shows two rows: the category header and the game.
     */
    private static final String SERVER_DATA = "{\"categories\": [{\"name\": \"Served\", \"apps\": [{\"originalPackage\": \"o.game\","
            + " \"allInOnePackage\": \"a.game\", \"displayName\": \"Served Game\", \"icon\": \"none\", \"price\": 1.5}]}],"
            + " \"paidPackages\": [\"o.game\"]}";
    /**
     * A single news item, so a loaded copy of this can be told apart from the bundled news, which
     * holds two.
     */
    private static final String SERVER_NEWS = "{\"news\": [{\"date\": \"2026-12-01\", \"important\": false,"
            + " \"title\": \"Served news\", \"items\": [\"one\"]}]}";

    /**
     * Shortens the singleton lookups, which go through the same getInstance the app itself uses.
     */
    private static GamehubData data() {
        return GamehubData.getInstance();
    }

    @Test
    public void loadersDeliverTheServersCopyAndCacheItForWhenItFails() {
        // Both loaders fetch these paths while the hub starts, so they must be in place before the
        // launch.
        served.put("gamepack.example/data4.json", SERVER_DATA);
        served.put("gamepack.example/news.json", SERVER_NEWS);
        // Without a stored subscription the hub opens billing instead of filling its list.
        subscribe();
        MainActivity main = launch(null).get();
        ListView list = main.findViewById(R.id.list);
        // Two rows means the served catalog replaced the bundled one, which would give six.
        waitFor(() -> list.getAdapter().getCount() == 2);
        waitFor(() -> GamehubNews.getInstance().getNews() != null && GamehubNews.getInstance().getNews().size() == 1);

        // With nothing served the fetch fails, so these asserts pass only if the loaders fall back
        // to the copy kept from the earlier successful fetch.
        served.clear();
        assertEquals("Served Game", data().loadData(true).getGames().get(0).getDisplayName());
        assertEquals("Served news", GamehubNews.getInstance().loadNewsData().get(0).getTitle());
    }

    @Test
    public void bundledDataIsParsedAndABadCopyIsNeverKept() {
        // false skips the server and gives the bundled catalog: four games over two categories,
        // with the third game, index 2, first in the second category, index 1.
        GamehubData.Data bundled = data().loadData(false);
        GamehubData.Game letters = bundled.getGames().get(2);
        assertEquals(1, letters.getCategoryIndex());
        assertEquals("Learning", letters.getCategoryName());
        assertEquals("com.soltelix.letters", letters.getOriginalPackage());
        assertEquals("com.soltelix.aio.letters", letters.getAioPackage());
        assertEquals("icon_letters", letters.getIcon());
        assertEquals(3.99f, letters.getPrice(), 0f);
        assertEquals(4, bundled.getPaidPackages().size());
        GamehubNews.News news = GamehubNews.getInstance().loadNewsData().get(0);
        assertEquals("2026-08-01", news.getDate());
        assertTrue(news.isImportant());
        assertEquals(2, news.getItems().size());

        // A catalog with no categories and a body that is not JSON are both rejected, so the
        // bundled counts of four games and two news items stay.
        served.put("gamepack.example/data4.json", "{\"categories\": []}");
        served.put("gamepack.example/news.json", "not json");
        assertEquals(4, data().loadData(true).getGames().size());
        assertEquals(2, GamehubNews.getInstance().loadNewsData().size());

        Context app = RuntimeEnvironment.getApplication();
        // Corrupt the stored copies by hand, then rerun initData so it reads them; the asserts
        // show that a copy which fails to parse is dropped in favour of the bundled data.
        app.getSharedPreferences(GamehubData.class.getName(), Context.MODE_PRIVATE).edit().putString("gamesData", "{").apply();
        app.getSharedPreferences(GamehubNews.class.getName(), Context.MODE_PRIVATE).edit().putString("news", "[").apply();
        data().initData();
        GamehubNews.getInstance().initData();
        assertEquals(4, data().loadData(false).getGames().size());
        assertEquals(2, GamehubNews.getInstance().loadNewsData().size());
    }

    @Test
    public void gameStateFollowsEitherPackage() {
        // Load the bundled catalog into the singleton so getGames and the state lookups have games
        // to match packages against.
        data().setData(data().loadData(false));
        GamehubData.Game memory = data().getGames().get(0);
        assertFalse(data().getGameState(memory).isInstalledAio());
        assertTrue(data().getInstalledGames().isEmpty());

        // The all-in-one package of the first game and the original package of the third; either
        // one makes its game count as installed, and each flag reports only its own package.
        PackageInfo aio = new PackageInfo();
        aio.packageName = "com.soltelix.aio.memory";
        PackageInfo original = new PackageInfo();
        original.packageName = "com.soltelix.letters";
        data().setPackages(Arrays.asList(aio, original));
        assertTrue(data().getGameState(memory).isInstalledAio());
        assertFalse(data().getGameState(memory).isInstalledOriginal());
        assertTrue(data().getGameState(data().getGames().get(2)).isInstalledOriginal());
        // Installed games come back in catalog order, not in the order of the package list.
        assertEquals(Arrays.asList(memory, data().getGames().get(2)), data().getInstalledGames());

        // An empty package list clears both games, so the state is worked out again from each new
        // list.
        data().setPackages(Collections.emptyList());
        assertTrue(data().getInstalledGames().isEmpty());
    }

    @Test
    public void persistentDataIsKeptOnExternalStorage() {
        // The values are kept on external storage, so it must read as mounted for them to be
        // written and read back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PersistentData.getInstance().setLegacyTrialTimeStart(1234L);
        PersistentData.getInstance().setMinDiscountLevel(2);
        // Clearing the default preferences shows that the values read back do not come from there.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().apply();

        assertEquals(1234L, PersistentData.getInstance().getLegacyTrialTimeStart());
        assertEquals(2, PersistentData.getInstance().getMinDiscountLevel());
    }
}
