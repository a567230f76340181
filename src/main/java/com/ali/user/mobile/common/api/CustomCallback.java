package com.ali.user.mobile.common.api;

/**
 * Result callback of the public calls; may be called on a background thread.
 */
public interface CustomCallback<T> {
    /**
     * Switch to the UI thread before touching views from result.
     */
    void result(T result);
}
