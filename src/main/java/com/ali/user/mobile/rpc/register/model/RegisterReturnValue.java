package com.ali.user.mobile.rpc.register.model;

/**
 * returnValue of the register calls.
 */
public class RegisterReturnValue {
    public String sessionId;
    public String loginId;
    public String token;
    /**
     * Page opened once register starts. The token is passed along with it.
     */
    public String registerUrl;
}
