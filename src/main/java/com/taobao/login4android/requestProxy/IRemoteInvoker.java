package com.taobao.login4android.requestProxy;

/**
 * Makes the caller's remote request with the signed session params.
 */
public interface IRemoteInvoker {
    void invoke(String requestParams, IRemoteResponseProcessor processor, IRemoteErrorCallback callback);
}
