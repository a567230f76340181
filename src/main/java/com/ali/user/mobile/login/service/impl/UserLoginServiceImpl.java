/*
 * Wraps four gateway login APIs behind one instance that getInstance returns and that is built
 * when the class loads. Each method hands a request and the response class to RpcClient.call,
 * which decodes the answer into that class. login sends the LoginParam itself, while the other
 * three build small maps. asoTryBind is the only one that turns a failure into a null result.
 */
package com.ali.user.mobile.login.service.impl;

import com.ali.user.mobile.log.AliUserLog;
import com.ali.user.mobile.login.param.LoginParam;
import com.ali.user.mobile.rpc.RpcClient;
import com.ali.user.mobile.rpc.bind.MtopMloginServiceBindAndLoginResponseData;
import com.ali.user.mobile.rpc.bind.MtopMloginServiceTryBindLoginResponseData;
import com.ali.user.mobile.rpc.exception.RpcException;
import com.ali.user.mobile.rpc.login.model.MtopMloginServiceLoginResponseData;

import java.util.HashMap;
import java.util.Map;

/**
 * The gateway's login APIs. Calls block; RpcException when there is no answer (asoTryBind: null).
 */
public class UserLoginServiceImpl {
    /**
     * The class holds no fields, so this one instance serves every caller of getInstance.
     */
    private static final UserLoginServiceImpl sInstance = new UserLoginServiceImpl();

    public static UserLoginServiceImpl getInstance() {
        return sInstance;
    }

    public MtopMloginServiceLoginResponseData login(LoginParam param) {
        return RpcClient.call("login", param, MtopMloginServiceLoginResponseData.class);
    }

    /**
     * A new check code in place of the given one.
     */
    public MtopMloginServiceLoginResponseData refreshCheckCode(String checkCodeId) {
        // One-entry request; a null id is put in as is.
        Map<String, String> request = new HashMap<String, String>();
        request.put("checkCodeId", checkCodeId);
        return RpcClient.call("refreshCheckCode", request, MtopMloginServiceLoginResponseData.class);
    }

    /**
     * Null when there is no answer: the caller reports that as a failed sign-in.
     */
    public MtopMloginServiceTryBindLoginResponseData asoTryBind(String accountId, LoginParam param) {
        Map<String, String> request = new HashMap<String, String>();
        request.put("accountId", accountId);
        request.put("deviceTokenKey", param.deviceTokenKey);
        try {
            // Any RpcException is logged under login.UserLoginService and becomes null, so callers
            // check for null instead of catching it; other exception types still pass through.
            return RpcClient.call("asoTryBind", request, MtopMloginServiceTryBindLoginResponseData.class);
        } catch (RpcException e) {
            AliUserLog.e("login.UserLoginService", "asoTryBind failed", e);
            return null;
        }
    }

    public MtopMloginServiceBindAndLoginResponseData asoBindAndLogin(String accountId, LoginParam param) {
        // Object values because the whole LoginParam is nested under loginParam beside the
        // accountId string, unlike the String-only maps above.
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("accountId", accountId);
        request.put("loginParam", param);
        return RpcClient.call("asoBindAndLogin", request, MtopMloginServiceBindAndLoginResponseData.class);
    }
}
