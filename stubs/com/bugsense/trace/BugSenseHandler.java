package com.bugsense.trace;

import android.content.Context;

/**
 * Stand-in for the crash-reporting service's client: starts no session and sends nothing.
 */
public final class BugSenseHandler {

    private BugSenseHandler() {
    }

    public static void initAndStartSession(Context context, String apiKey) {
    }
}
