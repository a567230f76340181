package com.ali.user.mobile.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts work to the UI thread.
 */
public class MainThreadExecutor {
    public static void execute(Runnable runnable) {
        // Always posted, even from the main thread, so the runnable never runs inline.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
