/*
 * Reads the app's debuggable flag once in init and serves it from a static field; isDebug returns
 * false until init has run.
 */
package com.ali.user.mobile.app.init;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Debug switch, taken from the app's debuggable flag.
 */
public class Debuggable {
    private static boolean sDebug;

    public static void init(Context context) {
        sDebug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isDebug() {
        return sDebug;
    }
}
