/*
 * Shows an account and password form. A tap builds a fresh LoginParam and hands it, with the
 * account id from the intent, to LoginAndBindBusiness, which reports back through the
 * LoginResultFilter callbacks here. Success is passed on to AliUserLogin, a password error clears
 * the password field, and the other callbacks do nothing.
 */
package com.ali.user.mobile.login.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ali.user.mobile.base.BaseFragmentActivity;
import com.ali.user.mobile.common.api.AliUserLogin;
import com.ali.user.mobile.login.biz.LoginAndBindBusiness;
import com.ali.user.mobile.login.filter.LoginResultFilter;
import com.ali.user.mobile.login.param.LoginParam;
import com.ali.user.mobile.rpc.login.model.MtopMloginServiceLoginResponseData;
import com.ali.user.mobile.security.ui.R;
import com.ali.user.mobile.ui.widget.AUTitleBar;

/**
 * Binds an account id to an account by logging in with it; in non-bind mode the bound nick is
 * filled in.
 */
public class BindActivity extends BaseFragmentActivity implements LoginResultFilter {
    private EditText mAccountInput;
    private EditText mPasswordInput;
    /**
     * Read once in onCreate from the aliusersdk_accountId extra; null if the extra is absent.
     */
    private String mAccountId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Closes once the bind has logged in.
        isLoginObserver = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aliuser_bind_activity);
        AUTitleBar titleBar = (AUTitleBar) findViewById(R.id.titlebar);
        titleBar.setTitleText(getString(R.string.aliuser_bind_title));
        mAccountInput = (EditText) findViewById(R.id.bindAccountInput);
        mPasswordInput = (EditText) findViewById(R.id.bindPasswordInput);
        mAccountId = getIntent().getStringExtra("aliusersdk_accountId");
        String nick = getIntent().getStringExtra("aliusersdk_taobaoNick");
        // The extra defaults to true, so the nick is filled in only when the caller passed false
        // and also gave a nick; a missing flag leaves the field empty.
        if (!getIntent().getBooleanExtra("aliusersdk_isNeedBind", true) && nick != null) {
            mAccountInput.setText(nick);
        }
        findViewById(R.id.bindButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginParam param = new LoginParam();
                // Only the account and password are set; this page has no check-code input.
                param.loginAccount = mAccountInput.getText().toString();
                param.loginPassword = mPasswordInput.getText().toString();
                showProgress(getString(R.string.aliuser_login_ing));
                // A new LoginAndBindBusiness is made on each tap, so repeated taps each get their
                // own business object.
                new LoginAndBindBusiness(BindActivity.this, BindActivity.this).bind(param, mAccountId);
            }
        });
    }

    @Override
    public void onPwdError() {
        mPasswordInput.setText(null);
    }

    @Override
    public void onSuccess(MtopMloginServiceLoginResponseData data, boolean reuseAccessToken) {
        AliUserLogin.notifyLoginSuccess(data);
    }

    @Override
    public void onError(MtopMloginServiceLoginResponseData data) {
    }

    @Override
    public void onCheckCodeRefresh(Drawable checkCodeImgDrawable) {
    }

    @Override
    public void onResetCheckCode() {
    }
}
