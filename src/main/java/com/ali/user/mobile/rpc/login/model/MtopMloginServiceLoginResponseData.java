/*
 * Gateway answer to a login, carrying LoginReturnData as its returnValue.
 */
package com.ali.user.mobile.rpc.login.model;

import com.ali.user.mobile.rpc.RpcResponse;

public class MtopMloginServiceLoginResponseData extends RpcResponse<LoginReturnData> {
}
