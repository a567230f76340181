// Stand-in for the UT analytics SDK entry: one default tracker that logs.
package com.ut.mini;

public class UTAnalytics {

    private static final UTAnalytics INSTANCE = new UTAnalytics();

    private final UTTracker mDefaultTracker = new UTTracker();

    private UTAnalytics() {
    }

    public static UTAnalytics getInstance() {
        return INSTANCE;
    }

    public UTTracker getDefaultTracker() {
        return mDefaultTracker;
    }
}
