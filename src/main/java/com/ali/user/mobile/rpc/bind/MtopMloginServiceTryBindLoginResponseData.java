/*
 * Gateway answer to the try-bind call, carrying BindASORes as its returnValue.
 */
package com.ali.user.mobile.rpc.bind;

import com.ali.user.mobile.rpc.RpcResponse;

public class MtopMloginServiceTryBindLoginResponseData extends RpcResponse<BindASORes> {
}
