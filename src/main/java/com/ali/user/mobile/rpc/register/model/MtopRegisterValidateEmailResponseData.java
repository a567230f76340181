/*
 * Register answer carrying RegisterReturnValue, plus its own top-level loginId field.
 */
package com.ali.user.mobile.rpc.register.model;

import com.ali.user.mobile.rpc.RpcResponse;

public class MtopRegisterValidateEmailResponseData extends RpcResponse<RegisterReturnValue> {
    public String loginId;
}
