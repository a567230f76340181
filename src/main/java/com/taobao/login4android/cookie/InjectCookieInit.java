package com.taobao.login4android.cookie;

import android.os.Handler;
import android.os.Looper;

/**
 * Starts the periodic injection of the login cookie on the main looper.
 */
public class InjectCookieInit {
    static Handler handler;
    static Runnable runnable;

    public static void init() {
        // Posted rather than run, so the task runs later on the main looper even when init is
        // called from it.
        new Handler(Looper.getMainLooper()).post(new InitVstCookieTask());
    }

    static void remove() {
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
        }
    }
}
