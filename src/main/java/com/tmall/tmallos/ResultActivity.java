/*
 * Receives the result of a single sign-on hand-off and closes once login ends. onCreate registers
 * a local receiver for login success, fail and network-error broadcasts. It then routes the launch
 * intent to either the Alipay-auth handler or the generic SSO result handler, passing this
 * activity as listener. Success callbacks start a TBSsoLogin login, whose outcome broadcast
 * finishes the activity. Failure or cancel shows a toast and finishes at once. onDestroy
 * unregisters the receiver.
 */
package com.tmall.tmallos;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.ali.user.mobile.app.dataprovider.DataProviderFactory;
import com.ali.user.mobile.app.init.Debuggable;
import com.ali.user.mobile.log.AliUserLog;
import com.ali.user.mobile.login.param.LoginParam;
import com.alipay.auth.mobile.api.IAlipayAuthEventHandler;
import com.taobao.android.sso.v2.launch.ILoginListener;
import com.taobao.android.sso.v2.launch.SsoLogin;
import com.taobao.android.sso.v2.launch.exception.SSOException;
import com.taobao.login4android.TBSsoLogin;

public class ResultActivity extends Activity implements IAlipayAuthEventHandler, ILoginListener {

    private Context context;
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // All three actions finish the activity; the receiver does not tell them apart.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.ali.user.sdk.login.SUCCESS".equals(intent.getAction())) {
                    finish();
                } else if ("com.ali.user.sdk.login.FAIL".equals(intent.getAction())) {
                    finish();
                } else if ("com.ali.user.sdk.login.NETWORK_ERROR".equals(intent.getAction())) {
                    finish();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ali.user.sdk.login.SUCCESS");
        filter.addAction("com.ali.user.sdk.login.FAIL");
        filter.addAction("com.ali.user.sdk.login.NETWORK_ERROR");
        // Registered before the intent is handled, so a broadcast sent during the hand-off reaches
        // it. Only broadcasts sent through LocalBroadcastManager in this process arrive.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, filter);
        // isAlipayAuthCallBack decides which SsoLogin handler parses the launch intent; both get
        // this activity as the handler.
        if (SsoLogin.isAlipayAuthCallBack(getIntent())) {
            SsoLogin.handleAlipaySSOIntent(getIntent(), this);
        } else {
            SsoLogin.handleResultIntent(this, getIntent());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // receiver is null only if onCreate did not reach its assignment.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
        }
    }

    @Override
    public void onSuccess(Intent intent) {
        // Passes the SSO result extras and a SsoRemoteParams to TBSsoLogin; the activity stays
        // open until a login broadcast arrives.
        TBSsoLogin.login(this, intent.getExtras(), new SsoRemoteParams(this));
    }

    @Override
    public void onFail(SSOException ssoException) {
        Toast.makeText(getApplicationContext(), "手淘授权失败", Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void alipayAuthSuccess(String authToken) {
        if (Debuggable.isDebug()) {
            AliUserLog.d("Login.ResultActivity", "authToken=" + authToken);
        }
        // Exchanges the auth token using the DES key supplied by the data provider.
        TBSsoLogin.loginWithAuthCode(this, authToken, DataProviderFactory.getDataProvider().getAlipaySsoDesKey());
    }

    @Override
    public void alipayAuthDidCancel() {
        AliUserLog.i("Login.ResultActivity", "authCancel");
        Toast.makeText(getApplicationContext(), "支付宝授权取消", Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void alipayAuthFailure() {
        AliUserLog.i("Login.ResultActivity", "authFailure");
        Toast.makeText(getApplicationContext(), "支付宝授权失败", Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request code 257 with result 258, 259 or RESULT_CANCELED is handled; any other
        // combination, or a null intent, is ignored.
        if (requestCode == 257
                && (resultCode == 258 || resultCode == RESULT_CANCELED || resultCode == 259)) {
            if (intent != null) {
                LoginParam param = (LoginParam) intent.getSerializableExtra("loginParam");
                // Login resumes only when the returned LoginParam has externParams whose
                // _ap_action equals continueLogin.
                if (param != null && param.externParams != null && "continueLogin".equals(param.externParams.get("_ap_action"))) {
                    TBSsoLogin.loginAfterH5(this, param);
                }
            }
        }
    }
}
