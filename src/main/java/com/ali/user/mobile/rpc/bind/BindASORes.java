package com.ali.user.mobile.rpc.bind;

/**
 * returnValue of tryBind: the session JSON when bound, else the bound account's nick.
 */
public class BindASORes {
    /**
     * Only one of data and taobaoNick is expected to carry a value.
     */
    public String data;
    public String taobaoNick;
}
