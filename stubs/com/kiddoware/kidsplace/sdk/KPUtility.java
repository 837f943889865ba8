package com.kiddoware.kidsplace.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the child-lock host app's SDK: logs the package it was asked to allow.
 */
public final class KPUtility {

    private KPUtility() {
    }

    public static void addAppToWhiteList(Context context, String packageName) {
        Log.i("KPUtility", "Allowed in child lock: " + packageName);
    }
}
