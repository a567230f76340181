package com.taobao.login4android.login;

/**
 * The session the gateway returns as JSON in a successful answer's data.
 */
public class AliUserResponseData {
    public String sid;
    public long userId;
    public String nick;
    public String loginId;
    public String ecode;
    public String havanaSsoToken;
    public String autoLoginToken;
    public String headPicLink;
    public String deviceTokenKey;
    public String deviceTokenSecret;
    /**
     * Compared with System.currentTimeMillis in SessionManager, so it is epoch milliseconds.
     */
    public long expires;
    public String loginType;
    public long alipayHid;
}
