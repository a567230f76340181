package com.ali.user.mobile.coordinator;

import android.os.AsyncTask;

/**
 * Runs tasks of the login pages on the shared background pool.
 */
public class CoordinatorWrapper<Params, Progress, Result> {

    @SuppressWarnings("unchecked")
    public void execute(AsyncTask<Params, Progress, Result> task, Params... params) {
        // The shared pool runs tasks side by side, not one after another in order.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public void execute(Runnable runnable) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
    }
}
