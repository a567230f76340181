package com.ali.user.mobile.rpc.h5;

/**
 * Ways to find a password back offered by the gateway.
 */
public class MtopFoundPasswordResponseData {
    /**
     * Any of these stays null when the gateway's answer omits it.
     */
    public String mobileLoginUrl;
    public String passwordFindUrl;
    public String secMobile;
}
