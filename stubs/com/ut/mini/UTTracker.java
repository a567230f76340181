// Stand-in for the UT analytics tracker: logs hits and page changes.
package com.ut.mini;

import android.util.Log;

import java.util.Map;

public class UTTracker {

    private static final String TAG = "UT";

    /**
     * Only logs the hit, whereas the UT SDK uploads it.
     */
    public void send(Map<String, String> hit) {
        Log.d(TAG, "send " + hit);
    }

    public void pageAppearDonotSkip(Object page, String pageName) {
        Log.d(TAG, "page appear " + pageName + " (" + describe(page) + ")");
    }

    public void pageDisAppear(Object page) {
        Log.d(TAG, "page disappear (" + describe(page) + ")");
    }

    private static String describe(Object page) {
        return page == null ? "null" : page.getClass().getName();
    }
}
