/*
 * Hands each Runnable to one shared cached thread pool, which reuses idle threads and creates new
 * ones when none is free.
 */
package com.ali.user.mobile.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs work off the UI thread.
 */
public class BackgroundExecutor {
    private static final Executor sExecutor = Executors.newCachedThreadPool();

    public static void execute(Runnable runnable) {
        sExecutor.execute(runnable);
    }
}
