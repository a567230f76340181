/*
 * Callback for a remote error; its arguments are untyped and passed through as given.
 */
package com.taobao.login4android.requestProxy;

public interface IRemoteErrorCallback {
    void onError(Object... arrays);
}
