/*
 * Maps each UserRegisterService method to a gateway API name and sends one or two string
 * parameters through the shared call helper. getInstance returns one instance that is built when
 * the class loads.
 */
package com.ali.user.mobile.register.service.impl;

import com.ali.user.mobile.register.service.UserRegisterService;
import com.ali.user.mobile.rpc.RpcClient;
import com.ali.user.mobile.rpc.register.model.MtopRegisterValidateEmailResponseData;

import java.util.HashMap;
import java.util.Map;

/**
 * Register calls; each blocks and throws RpcException when there is no answer.
 */
public class UserRegisterServiceImpl implements UserRegisterService {
    private static final UserRegisterServiceImpl sInstance = new UserRegisterServiceImpl();

    public static UserRegisterServiceImpl getInstance() {
        return sInstance;
    }

    @Override
    public MtopRegisterValidateEmailResponseData register(String account) {
        return call("registerStart", "account", account, null, null);
    }

    @Override
    public MtopRegisterValidateEmailResponseData verifyEmailAndVerification(String url) {
        return call("verifyEmail", "url", url, null, null);
    }

    @Override
    public MtopRegisterValidateEmailResponseData setLoginPassword(String token, String password) {
        return call("setPassword", "token", token, "password", password);
    }

    /**
     * Builds a map with k1 and, only when k2 is non-null, k2: register("x") sends {account=x}, and
     * setLoginPassword("t","p") sends {token=t, password=p}. A null value is put in as is.
     */
    private MtopRegisterValidateEmailResponseData call(String api, String k1, String v1, String k2, String v2) {
        Map<String, String> request = new HashMap<String, String>();
        request.put(k1, v1);
        if (k2 != null) {
            request.put(k2, v2);
        }
        return RpcClient.call(api, request, MtopRegisterValidateEmailResponseData.class);
    }
}
