// Stand-in for the Alipay auth SDK's callback interface.
package com.alipay.auth.mobile.api;

public interface IAlipayAuthEventHandler {

    void alipayAuthSuccess(String authCode);

    void alipayAuthDidCancel();

    void alipayAuthFailure();
}
