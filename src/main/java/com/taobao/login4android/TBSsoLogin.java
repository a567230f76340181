package com.taobao.login4android;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.ali.user.mobile.common.api.AliUserLogin;
import com.ali.user.mobile.login.biz.LoginBusiness;
import com.ali.user.mobile.login.filter.LoginResultFilter;
import com.ali.user.mobile.login.param.LoginParam;
import com.ali.user.mobile.rpc.login.model.MtopMloginServiceLoginResponseData;
import com.taobao.android.sso.v2.launch.SsoLogin;
import com.taobao.android.sso.v2.model.ISsoRemoteParam;

/**
 * Logs in with what an SSO partner or the wallet's auth handed back: the gateway exchanges the
 * token for a session.
 */
public class TBSsoLogin {

    /**
     * One shared filter for every SSO login; it holds no state.
     */
    private static final LoginResultFilter sFilter = new LoginResultFilter() {
        @Override
        public void onSuccess(MtopMloginServiceLoginResponseData data, boolean reuseAccessToken) {
            AliUserLogin.notifyLoginSuccess(data);
        }

        // Errors are shown by LoginBusiness, which also sends the FAIL broadcast.
        @Override
        public void onError(MtopMloginServiceLoginResponseData data) {
        }

        @Override
        public void onPwdError() {
        }

        @Override
        public void onCheckCodeRefresh(Drawable checkCodeImgDrawable) {
        }

        @Override
        public void onResetCheckCode() {
        }
    };

    public static void login(Activity activity, Bundle extras, ISsoRemoteParam remoteParam) {
        LoginParam param = new LoginParam();
        if (extras != null) {
            // Null extras or missing keys leave token and account null; the login is still sent.
            param.token = extras.getString(SsoLogin.KEY_SSO_TOKEN);
            param.loginAccount = extras.getString(SsoLogin.KEY_LOGIN_ID);
        }
        // The scene marks the token source: "sso" here, "authcode" below.
        param.scene = "sso";
        loginAfterH5(activity, param);
    }

    public static void loginWithAuthCode(Activity activity, String authCode, String desKey) {
        LoginParam param = new LoginParam();
        // The auth code travels in the token field.
        param.token = authCode;
        param.scene = "authcode";
        loginAfterH5(activity, param);
    }

    /**
     * Also the first try: an H5 check opened on the way returns to the activity, which calls this
     * again with the param.
     */
    public static void loginAfterH5(Activity activity, LoginParam param) {
        new LoginBusiness(activity, sFilter).login(param);
    }
}
