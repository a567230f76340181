// Stand-in for the SSO SDK's entry point: launches partner apps by intent and reads their results.
package com.taobao.android.sso.v2.launch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.alipay.auth.mobile.api.IAlipayAuthEventHandler;
import com.taobao.android.sso.v2.launch.exception.SSOException;
import com.taobao.android.sso.v2.launch.model.ISsoRemoteParam;

import java.util.List;

public class SsoLogin {

    public static final String ACTION_TAO = "com.taobao.android.sso.v2.launch.TAO";
    public static final String ACTION_YUNOS = "com.taobao.android.sso.v2.launch.YUNOS";

    // Result extras the partner app sends back.
    public static final String KEY_RESULT = "sso_result";
    public static final String KEY_SSO_TOKEN = "ssoToken";
    public static final String KEY_LOGIN_ID = "loginId";

    private static final String RESULT_SUCCESS = "success";

    // Wallet auth callback URI parameters.
    private static final String WALLET_RESULT_CODE = "result_code";
    private static final String WALLET_AUTH_CODE = "auth_code";

    private SsoLogin() {
    }

    // True when some installed activity answers the action.
    public static boolean canLaunch(Context context, String action) {
        if (context == null || action == null) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return false;
        }
        List<ResolveInfo> found = pm.queryIntentActivities(new Intent(action), 0);
        return found != null && !found.isEmpty();
    }

    public static void launchTao(Activity activity, ISsoRemoteParam param) throws SSOException {
        launch(activity, ACTION_TAO, param);
    }

    public static void launchYunOS(Activity activity, ISsoRemoteParam param) throws SSOException {
        launch(activity, ACTION_YUNOS, param);
    }

    private static void launch(Activity activity, String action, ISsoRemoteParam param)
            throws SSOException {
        if (activity == null) {
            throw new SSOException("no activity to launch " + action);
        }
        Intent intent = new Intent(action);
        if (param != null) {
            intent.putExtra("ttid", param.getTtid());
            intent.putExtra("appKey", param.getAppKey());
            intent.putExtra("deviceId", param.getDeviceId());
            intent.putExtra("imei", param.getImei());
            intent.putExtra("imsi", param.getImsi());
            intent.putExtra("apdid", param.getApdid());
            intent.putExtra("umidToken", param.getUmidToken());
            intent.putExtra("atlas", param.getAtlas());
            intent.putExtra("serverTime", param.getServerTime());
        }
        intent.putExtra("packageName", activity.getPackageName());
        if (!canLaunch(activity, action)) {
            throw new SSOException("no app answers " + action);
        }
        activity.startActivity(intent);
    }

    // Reads the partner app's result and tells the listener.
    public static void handleResultIntent(ILoginListener listener, Intent intent) {
        if (listener == null) {
            return;
        }
        String result = intent == null ? null : intent.getStringExtra(KEY_RESULT);
        String token = intent == null ? null : intent.getStringExtra(KEY_SSO_TOKEN);
        if (RESULT_SUCCESS.equals(result) && !TextUtils.isEmpty(token)) {
            listener.onSuccess(intent);
        } else {
            listener.onFail(new SSOException(result == null ? "no result" : result));
        }
    }

    public static boolean isAlipayAuthCallBack(Intent intent) {
        if (intent == null) {
            return false;
        }
        Uri data = intent.getData();
        return data != null && data.isHierarchical()
                && data.getQueryParameter(WALLET_RESULT_CODE) != null;
    }

    public static void handleAlipaySSOIntent(Intent intent, IAlipayAuthEventHandler handler) {
        if (handler == null) {
            return;
        }
        Uri data = intent == null ? null : intent.getData();
        String code = null;
        String authCode = null;
        if (data != null && data.isHierarchical()) {
            code = data.getQueryParameter(WALLET_RESULT_CODE);
            authCode = data.getQueryParameter(WALLET_AUTH_CODE);
        }
        if ("SUCCESS".equals(code) && !TextUtils.isEmpty(authCode)) {
            handler.alipayAuthSuccess(authCode);
        } else if ("CANCEL".equals(code)) {
            handler.alipayAuthDidCancel();
        } else {
            handler.alipayAuthFailure();
        }
    }
}
