/*
 * Runs a LoginRequestProxy call on a worker thread. The constructor captures every argument that
 * innerInvoke needs, and doInBackground replays them there. LoginRequestProxy.invoke creates one
 * when it is called on the main thread.
 */
package com.taobao.login4android.requestProxy;

import android.os.AsyncTask;
import android.os.Bundle;

 class InvokeTask extends
		AsyncTask<Object, Object, Void> {
	final LoginRequestProxy proxy;
	final IRemoteInvoker invoker;
	final IRemoteErrorCallback callback;
	final long timeout;
	final long startTime;
	final boolean forceLogin;
	final Bundle loginBundle;

	InvokeTask(LoginRequestProxy proxy, IRemoteInvoker invoker,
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
	public Void doInBackground(Object... params) {
		// Delegates to runInvoke, so calling that directly does the same work; the params are
		// ignored either way.
		return runInvoke(params);
	}
	
	public Void runInvoke(Object... params) {
		proxy.innerInvoke(invoker, callback, timeout, startTime, forceLogin,
				loginBundle);
		return null;
	}

}
