/*
 * A serializable bag of public fields that the login pages fill and pass around; the login form
 * reuses one object across attempts, so a value set once stays until it is overwritten.
 */
package com.ali.user.mobile.login.param;

import java.io.Serializable;
import java.util.Map;

/**
 * 登录参数, sent as the body of the login request.
 */
public class LoginParam implements Serializable {
    private static final long serialVersionUID = 1L;

    public String loginAccount;
    public String loginPassword;
    public String loginType;
    public String checkCode;
    public String checkCodeId;
    public String token;
    public String scene;
    public String h5QueryString;
    public String deviceTokenKey;
    public String accountId;
    public String tid;
    public long havanaId;
    /**
     * Boxed so that "no value" can be null; the login form maps a history account's 0 to null
     * here.
     */
    public Long alipayHid;
    public boolean isFromAccount;
    public boolean isFromRegister;
    public boolean isFoundPassword;
    public Map<String, String> externParams;
}
