package com.ali.user.mobile.rpc;

import com.ali.user.mobile.rpc.exception.RpcException;
import com.alibaba.fastjson.JSON;

import java.io.IOException;

import mtopsdk.network.Transport;

/**
 * Posts a request object to a gateway API and parses the answer.
 */
public class RpcClient {
    /**
     * Only IOException is wrapped, into an RpcException carrying the api name. Other exceptions
     * propagate unchanged.
     */
    public static <T> T call(String api, Object request, Class<T> responseClass) {
        try {
            return JSON.parseObject(Transport.post(api, JSON.toJSONString(request)), responseClass);
        } catch (IOException e) {
            throw new RpcException(api, e);
        }
    }
}
