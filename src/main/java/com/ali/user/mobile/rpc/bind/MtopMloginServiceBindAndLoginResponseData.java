/*
 * Gateway answer to bind-and-login, carrying LoginReturnData as its returnValue.
 */
package com.ali.user.mobile.rpc.bind;

import com.ali.user.mobile.rpc.RpcResponse;
import com.ali.user.mobile.rpc.login.model.LoginReturnData;

public class MtopMloginServiceBindAndLoginResponseData extends RpcResponse<LoginReturnData> {
}
