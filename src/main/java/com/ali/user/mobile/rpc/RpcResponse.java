package com.ali.user.mobile.rpc;

/**
 * Common shape of the gateway's answers; actionType "SUCCESS" marks success.
 */
public class RpcResponse<T> {
    public int code;
    public String message;
    public String actionType;
    /**
     * Typed by the subclass. Callers check it for null as well as checking actionType.
     */
    public T returnValue;
}
