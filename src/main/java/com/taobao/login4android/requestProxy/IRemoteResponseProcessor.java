package com.taobao.login4android.requestProxy;

/**
 * Gets the remote response; a session error code in errorRetCodeArrays leads to a login and a
 * retry.
 */
public interface IRemoteResponseProcessor {
    void processResponse(Object mtopResponse, Object[] errorRetCodeArrays, IRemoteErrorCallback callback,
                         Object... arrays);
}
