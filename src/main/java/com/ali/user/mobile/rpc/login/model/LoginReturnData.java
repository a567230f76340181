package com.ali.user.mobile.rpc.login.model;

import java.util.Map;

/**
 * returnValue of a login: data is the session JSON on success; a check code or an H5 check when
 * the gateway asks for one.
 */
public class LoginReturnData {
    public String data;
    public String scene;
    public String token;
    public String bindedToken;
    public String checkCodeId;
    public String checkCodeUrl;
    public String h5Url;
    /**
     * Extra key-value pairs. Null when the answer carries none.
     */
    public Map<String, String> extMap;
}
