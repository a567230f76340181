package com.ali.user.mobile.rpc.exception;

/**
 * A gateway call that got no answer.
 */
public class RpcException extends RuntimeException {
    /**
     * Unchecked. RpcClient passes the api name as msg and the IOException as cause.
     */
    public RpcException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
