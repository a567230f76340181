/*
 * Sends a signed request through a caller-supplied IRemoteInvoker, logging in first when the
 * session is not valid. invoke moves the work off the main thread through InvokeTask; otherwise
 * innerInvoke runs inline. innerInvoke either calls the invoker with signed JSON params and a
 * LoginRetryProcessor, or goes to login. login registers a one-shot broadcast receiver and then
 * starts Login.login. Success re-enters innerInvoke, while failure or cancel reports to the
 * callback. tryLoginTimes is shared with LoginRetryProcessor, which starts a login only while it
 * is 0.
 */
package com.taobao.login4android.requestProxy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ali.user.mobile.app.dataprovider.DataProviderFactory;
import com.ali.user.mobile.app.init.Debuggable;
import com.ali.user.mobile.coordinator.CoordinatorWrapper;
import com.alibaba.fastjson.JSON;
import com.taobao.login4android.Login;
import com.taobao.login4android.broadcast.LoginAction;
import com.taobao.login4android.broadcast.LoginBroadcastHelper;
import com.taobao.login4android.log.LoginTLogAdapter;
import com.taobao.login4android.session.ISession;
import com.taobao.login4android.session.SessionManager;
import com.taobao.login4android.thread.LoginThreadHelper;

import java.util.HashMap;

import mtopsdk.mtop.global.SDKConfig;
import mtopsdk.security.ISign;

/**
 * A feature for support transparent retry during request when session invalid
 * exception throw. In a little words, it will pause the original request and
 * trigger a login procedure, and take the original request again back on the
 * stack after the login procedure. You don't need to login
 * actively before use this class,once it come across invalid state of session
 * exist, it will trigger login automatically.
 * 
 */
public class LoginRequestProxy {

	private static final String TAG = "login.LoginRequestProxy";

    public static LoginRequestProxy newInstance() {
        return new LoginRequestProxy();
    }

    private LoginRequestProxy() {
	}

	/**
	 * The login receiver sets this to 1 after a success, failure or cancel. From then on,
	 * LoginRetryProcessor reports errors instead of starting another login.
	 */
	int tryLoginTimes = 0;

	public void invoke(IRemoteInvoker invoker, IRemoteErrorCallback callback,
			long timeout, boolean forceLogin, Bundle loginBundle) {
		// Captured once, before any thread switch, and passed unchanged through InvokeTask,
		// LoginRetryProcessor and the login receiver, so a retried call uses the same startTime.
		long startTime = System.currentTimeMillis();
		
		// A main-thread caller gets an async task, so the session check, any login wait and the
		// remote call run off the UI thread; other threads run it inline.
		if (LoginThreadHelper.isMainThread()) {
			if(Debuggable.isDebug()){
				LoginTLogAdapter.i(TAG, "call from main thread. Start new AsyncTask");
			}
			CoordinatorWrapper<Object, Object, Void> coordinator=new CoordinatorWrapper<Object, Object, Void>();
			coordinator.execute(new InvokeTask(this, invoker, callback, timeout, startTime, forceLogin, loginBundle));
		} else {
			if(Debuggable.isDebug()){
				LoginTLogAdapter.i(TAG, "call from subthread. retain current thread");
			}
			innerInvoke(invoker, callback, timeout, startTime, forceLogin, loginBundle);
		}
	}
	
	/**
	 * Shared by the first try and by the retry after login. A null invoker or callback makes it
	 * return without calling the callback.
	 */
	final void innerInvoke(IRemoteInvoker invoker, IRemoteErrorCallback callback, long timeout, long startTime, boolean forceLogin, Bundle loginBundle) {
		//check invoker and callback's value
		if(invoker == null || callback == null ){
			 return;
		}
		if (Login.checkSessionValid()) {
			// The 't' value signed into the params is now + timeout - startTime; for example
			// startTime 1000, now 1200 and timeout 5000 give 5200. The LoginRetryProcessor lets
			// the response handler start a login when it sees a listed error code.
			invoker.invoke(getRemoteRequestParams(System.currentTimeMillis() + timeout - startTime), new LoginRetryProcessor(this, invoker, callback, timeout, startTime, forceLogin, loginBundle), callback);
			return;
		} else {			
			// For an invalid session, it logs in first; on success the receiver calls innerInvoke
			// again.
			login(invoker, callback, timeout, startTime, forceLogin, loginBundle);
			return;
		}
	}

	private IRemoteResponseProcessor processor;

	public IRemoteResponseProcessor getResponseProcessor() {
		return this.processor;
	}

	
	/**
	 * arrays goes to callback.onError only on login failure or cancel. When innerInvoke calls this
	 * with no extra arguments, onError gets an empty array.
	 */
	final void login(final IRemoteInvoker invoker, final IRemoteErrorCallback callback, final long timeout, final long startTime, final boolean forceLogin, final Bundle loginBundle, final Object... arrays) {
		// The receiver is registered before Login.login starts, so an outcome broadcast sent
		// during login reaches it. It unregisters itself after success, failure or cancel, and
		// stays registered through any other action.
		LoginBroadcastHelper.registerLoginReceiver(DataProviderFactory.getApplicationContext(), new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent != null) {
					String action = intent.getAction();
					LoginAction loginAction = null;
					try {
						// An action that is not a LoginAction constant makes valueOf throw; the
						// exception is printed and the intent is ignored.
						loginAction = LoginAction.valueOf(action);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (loginAction != null) {
						switch (loginAction) {
						case NOTIFY_LOGIN_SUCCESS:
							 // Goes back through the normal path, which checks the session again
							 // and then calls the invoker; tryLoginTimes is set only after that
							 // call returns.
							 innerInvoke(invoker, callback, timeout, startTime, forceLogin, loginBundle);
							tryLoginTimes = 1;
			            	LoginBroadcastHelper.unregisterLoginReceiver(DataProviderFactory.getApplicationContext(), this);
							break;
						case NOTIFY_LOGIN_FAILED:
						case NOTIFY_LOGIN_CANCEL:
							callback.onError(arrays);
							tryLoginTimes = 1;
			            	LoginBroadcastHelper.unregisterLoginReceiver(DataProviderFactory.getApplicationContext(), this);
							break;
						}
					}
				}
			}
		});
		Login.login(forceLogin, loginBundle);
	}

	/**
	 * Builds the JSON body for the fixed api mtop.user.getUserSimple, version 1.0. Session, device
	 * and app values go into one map, and the mtop SDK's global signer signs it with the app key.
	 * Then ecode is removed and the sign added, so ecode counts in the signature but is not sent.
	 */
	private String getRemoteRequestParams(long time) {
		ISession session = SessionManager.getInstance(DataProviderFactory.getApplicationContext());

		ISign iSign = SDKConfig.getInstance().getGlobalSign();
		HashMap<String, String> signCombine = new HashMap<String, String>();
		// ecode参数需要要参与签名
		signCombine.put("ecode", session.getEcode());
		// data
		String data = "{nick" + "=" + session.getNick() + "}";
		// data is a brace-wrapped nick=value string built by concatenation, not JSON-encoded.
		signCombine.put("data", data);
		// t
		signCombine.put("t", String.valueOf(time));
		// api
		signCombine.put("api", "mtop.user.getUserSimple");
		// v
		signCombine.put("v", "1.0");
		// sid
		signCombine.put("sid", session.getSid());
		// ttid
		signCombine.put("ttid", DataProviderFactory.getDataProvider().getTTID());
		// deviceId
		signCombine.put("deviceId", DataProviderFactory.getDataProvider().getDeviceId());
		// appKey
		signCombine.put("appKey", DataProviderFactory.getDataProvider().getAppkey());
		String sign = iSign.getMtopSignApi4(signCombine, DataProviderFactory.getDataProvider().getAppkey());
		if(Debuggable.isDebug()){
			LoginTLogAdapter.d(TAG, "getSign sign=" + sign);
		}
		signCombine.remove("ecode");
		signCombine.put("sign", sign);
		String jsonString = JSON.toJSONString(signCombine);
		if(Debuggable.isDebug()){
			LoginTLogAdapter.d(TAG, "requestParams json=" + jsonString);
		}
		return jsonString;
	}

}
