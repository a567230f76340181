/*
 * Calls the gateway's foundPassword method with the user id and device token key, and binds the
 * untyped answer to MtopFoundPasswordResponseData. Callers use the one shared instance from
 * getInstance.
 */
package com.ali.user.mobile.url.service.impl;

import com.ali.user.mobile.rpc.RpcClient;
import com.ali.user.mobile.rpc.RpcResponse;
import com.ali.user.mobile.rpc.h5.MtopFoundPasswordResponseData;
import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the gateway for the pages that find a password back.
 */
public class UrlFetchServiceImpl {
    private static final UrlFetchServiceImpl sInstance = new UrlFetchServiceImpl();

    public static UrlFetchServiceImpl getInstance() {
        return sInstance;
    }

    /**
     * Null when the gateway refuses the token.
     */
    public MtopFoundPasswordResponseData foundPassword(long userId, String tokenKey) {
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("userId", userId);
        request.put("tokenKey", tokenKey);
        RpcResponse<?> response = RpcClient.call("foundPassword", request, RpcResponse.class);
        if (response == null || response.returnValue == null) {
            return null;
        }
        // returnValue arrives untyped, so it is written back to JSON and parsed again to bind it
        // to the typed class by field name.
        return JSON.parseObject(JSON.toJSONString(response.returnValue), MtopFoundPasswordResponseData.class);
    }
}
