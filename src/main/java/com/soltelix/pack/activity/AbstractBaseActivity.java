/*
 * Common base for screens: onCreate starts the crash-reporting session, sets a frame layout, then
 * inflates the subclass's own layout into its content container. Subclasses supply
 * getContentLayoutId and may override getLayoutId. The frame layout must contain a ViewGroup with
 * id content, since the result of findViewById is cast to ViewGroup.
 */
package com.soltelix.pack.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.bugsense.trace.BugSenseHandler;
import com.soltelix.pack.R;
import com.soltelix.pack.Settings;

/**
 * Base activity for all others. Sets common look, behavior, etc.
 */
public abstract class AbstractBaseActivity extends FragmentActivity {

    private ViewGroup contentViewGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BugSenseHandler.initAndStartSession(this, Settings.BugSense.API);
        setContentView(getLayoutId());
        contentViewGroup = (ViewGroup) findViewById(R.id.content);
        setupContentView();
    }

    private void setupContentView() {
        final int layoutId = getContentLayoutId();
        // Returning 0 from getContentLayoutId leaves the container empty.
        if (layoutId != 0) {
            View.inflate(this, layoutId, contentViewGroup);
        }
    }

    protected abstract int getContentLayoutId();

    protected int getLayoutId() {
        return R.layout.activity_base;
    }
}
