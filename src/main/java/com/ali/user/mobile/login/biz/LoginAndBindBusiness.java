/*
 * Binds an account id to a login and then completes the login through LoginBusiness. bind stores
 * the given LoginParam as the shared mLoginParam and runs the blocking bind-and-login service call
 * in an AsyncTask. Back on the main thread, it either broadcasts the FAIL action and hides
 * progress, or copies scene, token and extra params from the reply into mLoginParam, saves any
 * bound token, and calls login. bindAndLogin is the network step and notifySuccessPost the final
 * step; both work with the same mLoginParam.
 */
package com.ali.user.mobile.login.biz;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.ali.user.mobile.base.BaseFragmentActivity;
import com.ali.user.mobile.log.AliUserLog;
import com.ali.user.mobile.login.data.SecurityGuardManagerWraper;
import com.ali.user.mobile.login.filter.LoginResultFilter;
import com.ali.user.mobile.login.param.LoginParam;
import com.ali.user.mobile.login.service.impl.UserLoginServiceImpl;
import com.ali.user.mobile.rpc.bind.MeizuBindAccount;
import com.ali.user.mobile.rpc.bind.MtopMloginServiceBindAndLoginResponseData;
import com.ali.user.mobile.rpc.exception.RpcException;
import com.ali.user.mobile.rpc.login.model.LoginReturnData;
import com.ali.user.mobile.utils.SDKExceptionHelper;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import java.util.Map;

public class LoginAndBindBusiness extends LoginBusiness {

    public LoginAndBindBusiness(BaseFragmentActivity act, LoginResultFilter filter) {
        super(act, filter);
    }

    /**
     * Must be called on the main thread because it creates and executes an AsyncTask; loginType is
     * overwritten on the caller's own param object, since mLoginParam refers to it.
     */
    public void bind(final LoginParam loginParam, final String accountId) {
        this.mLoginParam = loginParam;
        mLoginParam.loginType = "taobao";
        new AsyncTask<Void, Void, MtopMloginServiceBindAndLoginResponseData>() {

            @Override
            protected MtopMloginServiceBindAndLoginResponseData doInBackground(Void... voids) {
                MtopMloginServiceBindAndLoginResponseData returnData = null;
                try {
                    returnData = bindAndLogin(accountId, loginParam);
                } catch (RpcException e) {
                	// Returning null makes onPostExecute broadcast FAIL and dismiss progress on the
                	// main thread.
                    SDKExceptionHelper.getInstance().rpcExceptionHandler(e);
                }
                return returnData;
            }

            @Override
            protected void onPostExecute(MtopMloginServiceBindAndLoginResponseData result) {
                try {
                    // A null result comes from an RpcException in doInBackground or from the
                    // service returning null.
                    if (result == null) {
                    	sendBroadCast(new Intent("com.ali.user.sdk.login.FAIL"));
                        dismissProgress();
                    }
                    else {
                        // A reply with no returnValue but a message is shown as a toast and
                        // treated as failure; with no message either, it falls through to the else
                        // branch below.
                        if (result.returnValue == null && !TextUtils.isEmpty(result.message)) {
                            toast(result.message, 1);
                            sendBroadCast(new Intent("com.ali.user.sdk.login.FAIL"));
                            dismissProgress();

                        }
                        else {
                            LoginReturnData loginReturnData = result.returnValue;
                            if (loginReturnData != null) {
                                mLoginParam.scene = loginReturnData.scene;
                                mLoginParam.token = loginReturnData.token;
                                mLoginParam.isFromRegister = false;
                                mLoginParam.isFoundPassword = false;
                                if (loginReturnData.extMap != null) {

                                    // When no extra params exist, the reply's map is used as is;
                                    // otherwise its entries are copied in, so a key present in
                                    // both ends with the extMap value.
                                    if (mLoginParam.externParams == null) {
                                        mLoginParam.externParams = loginReturnData.extMap;
                                    }
                                    else {
                                        for (Map.Entry<String, String> entry : loginReturnData.extMap.entrySet()) {
                                            mLoginParam.externParams.put(entry.getKey(), entry.getValue());
                                        }
                                    }

                                }

                            }
                            else {

                                // Clears values an earlier attempt may have left in the shared
                                // param, so the login below does not reuse them.
                                mLoginParam.scene = null;
                                mLoginParam.token = null;
                                mLoginParam.isFromRegister = false;
                            }
                            AliUserLog.v("AliUserLoginFragment", result.message);
                            // When loginFilter returns true the reply does not lead to a login:
                            // progress is hidden and FAIL is broadcast.
                            if (!loginFilter(result)) {
                                // Without returnValue there is no bound token to store; data that
                                // does not parse ends in the catch below.
                                LoginReturnData data = loginReturnData == null ? null : JSON.parseObject(
                                    loginReturnData.data, LoginReturnData.class);
                                // The bound token is saved only when present; a failure to save it
                                // is printed and the login still proceeds.
                                if (data != null && !TextUtils.isEmpty(data.bindedToken)) {
                                    try {
                                        SecurityGuardManagerWraper.putBindAccount(new MeizuBindAccount(accountId,
                                            data.bindedToken));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                                // Logs in with the token and scene read above.
                                notifySuccessPost();
                            }
                            else {
                                dismissProgress();
                                Intent intent = new Intent("com.ali.user.sdk.login.FAIL");
                                sendBroadCast(intent);
                            }
                        }
                    }
                } catch (RpcException | JSONException exception) {
                	sendBroadCast(new Intent("com.ali.user.sdk.login.FAIL"));
                    dismissProgress();
                    SDKExceptionHelper.getInstance().rpcExceptionHandler(exception);
                }
            }

        }.execute();
    }

    /**
     * Runs the inherited login with mLoginParam, so it relies on bind's onPostExecute having
     * filled scene and token first.
     */
    final void notifySuccessPost() {
        login(mLoginParam);
    }

    /**
     * Blocking network call, used from doInBackground; an RpcException propagates to the caller,
     * and a null response is returned unlogged.
     */
    final MtopMloginServiceBindAndLoginResponseData bindAndLogin(String accountId, LoginParam param) {
        MtopMloginServiceBindAndLoginResponseData response =
                UserLoginServiceImpl.getInstance().asoBindAndLogin(accountId, param);

        if (response != null) {
            AliUserLog.d("LoginAndBindBusiness", "code = " + response.code + ", message = "
                + response.message);
        }

        return response;
    }
}
