/*
 * Handles the response of a call made by LoginRequestProxy.innerInvoke. If the response matches a
 * listed error code and the proxy has not yet recorded a login outcome, it starts a login that
 * replays the original call on success. Otherwise it reports to the stored error callback. It
 * holds every argument needed for that replay.
 */
package com.taobao.login4android.requestProxy;

import android.os.Bundle;

import java.util.Arrays;

/**
 * 登陆重试代理转发处理器
 * 
 * 适用于:IRemoteInvoker invoke 调用后返回的mtopResponse交由该处理器
 *
 */
class LoginRetryProcessor implements IRemoteResponseProcessor {
	final LoginRequestProxy proxy;
	final IRemoteInvoker invoker;
	final IRemoteErrorCallback callback;
	final long timeout;
	final long startTime;
	final boolean forceLogin;
	final Bundle loginBundle;

	LoginRetryProcessor(LoginRequestProxy proxy, IRemoteInvoker invoker,
			IRemoteErrorCallback callback, long timeout, long startTime,
			boolean forceLogin, Bundle loginBundle) {
		this.proxy = proxy;
		this.invoker = invoker;
		this.callback = callback;
		this.timeout = timeout;
		this.startTime = startTime;
		this.forceLogin = forceLogin;
		this.loginBundle = loginBundle;
	}

	@Override
	public void processResponse(Object mtopResponse, Object[] errorRetCodeArrays, IRemoteErrorCallback sessionTimeoutCallback, Object... arrays) {
		// Matching compares the response with each code using equals; a null errorRetCodeArrays
		// makes Arrays.asList throw.
		if (proxy.tryLoginTimes == 0 && Arrays.asList(errorRetCodeArrays).contains(mtopResponse)) {
			proxy.login(invoker, callback, timeout, startTime, forceLogin, loginBundle, arrays);
		} else {
			callback.onError(arrays);
		}
	}
}
