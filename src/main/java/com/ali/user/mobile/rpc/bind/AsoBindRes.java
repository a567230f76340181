package com.ali.user.mobile.rpc.bind;

/**
 * Result of AliUserBind handed to the caller.
 */
public class AsoBindRes {
    /**
     * Plain result holder. Fields that are never set stay false, 0 or null.
     */
    public boolean success;
    public int code;
    public String msg;
    public String sid;
    public String havanaSsoToken;
    public String autoLoginToken;
}
