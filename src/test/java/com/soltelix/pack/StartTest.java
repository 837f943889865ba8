package com.soltelix.pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.soltelix.pack.activity.BillingActivity;
import com.soltelix.pack.activity.MainActivity;
import com.soltelix.pack.data.GamehubData;
import com.soltelix.pack.data.GamehubNews;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppHarness {

    @Test
    public void startShowsTheBillingScreenToANewUser() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GamehubApplication);
        assertNull(GamehubApplication.getBillingKey());
        assertTrue(ImageLoader.getInstance().isInited());
        assertEquals(4, GamehubData.getInstance().loadData(false).getGames().size());
        assertEquals(2, GamehubNews.getInstance().loadNewsData().size());

        ActivityController<MainActivity> main = launch(null);

        Intent billing = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(BillingActivity.class.getName(), billing.getComponent().getClassName());
    }
}
