package com.ali.user.mobile.login;

import com.ali.user.mobile.rpc.login.model.MtopMloginServiceLoginResponseData;

/**
 * Takes over a successful login (session, history, notifications).
 */
public interface OnLoginCaller {
    /**
     * Must call the given caller when done, else no SUCCESS broadcast goes out.
     */
    void filterLogin(MtopMloginServiceLoginResponseData data, NotifyFinishCaller caller);
}
