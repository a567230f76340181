/*
 * Lets a user choose the login password for a registration identified by the token in the
 * launching intent, then logs them in with the answer. onCreate reads the token, an optional
 * mobile number used as the title, and a flag that shows a password hint dialog. The button passes
 * the raw password to setPassword, which calls the register service on a background thread and
 * posts the answer to afterSetPassword on the main thread. On success, a LoginParam built from the
 * returned login id and token starts the login screen and this screen finishes; otherwise the
 * gateway's message is toasted.
 */
package com.ali.user.mobile.register.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ali.user.mobile.base.BaseFragmentActivity;
import com.ali.user.mobile.login.param.LoginParam;
import com.ali.user.mobile.login.ui.UserLoginActivity;
import com.ali.user.mobile.register.service.impl.UserRegisterServiceImpl;
import com.ali.user.mobile.rpc.exception.RpcException;
import com.ali.user.mobile.rpc.register.model.MtopRegisterValidateEmailResponseData;
import com.ali.user.mobile.security.ui.R;
import com.ali.user.mobile.ui.widget.AUTitleBar;
import com.ali.user.mobile.utils.BackgroundExecutor;
import com.ali.user.mobile.utils.MainThreadExecutor;
import com.ali.user.mobile.utils.SDKExceptionHelper;

/**
 * Sets the password of a registration (extra token) and logs in with the token the gateway
 * returns.
 */
public class AliUserRegisterSetLoginPassword extends BaseFragmentActivity {
    private EditText mPasswordInput;
    /**
     * Registration token from the "token" extra; it is null if the starter did not set it, and it
     * is sent as is with the password.
     */
    private String mToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aliuser_register_set_password);
        mToken = getIntent().getStringExtra("token");
        String mobile = getIntent().getStringExtra("mobileno");
        AUTitleBar titleBar = (AUTitleBar) findViewById(R.id.titlebar);
        // An empty or missing "mobileno" extra falls back to the generic register title.
        titleBar.setTitleText(TextUtils.isEmpty(mobile) ? getString(R.string.aliuser_register_title) : mobile);
        // The hint dialog shows only when the starter sets "opendialog" to true; the default of
        // false skips it.
        if (getIntent().getBooleanExtra("opendialog", false)) {
            alert("", getString(R.string.aliuser_password_hint), getString(R.string.iknow), null, null, null);
        }
        mPasswordInput = (EditText) findViewById(R.id.registerPasswordInput);
        findViewById(R.id.setPasswordButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the account on the register screen, the password is not trimmed, so
                // spaces the user types are kept.
                setPassword(mPasswordInput.getText().toString());
            }
        });
    }

    private void setPassword(final String password) {
        // Dismissed either in afterSetPassword or in the RpcException branch below.
        showProgress("");
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final MtopRegisterValidateEmailResponseData response = UserRegisterServiceImpl.getInstance()
                        .setLoginPassword(mToken, password);
                    MainThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            afterSetPassword(response);
                        }
                    });
                } catch (RpcException e) {
                    dismissAlertDialog();
                    SDKExceptionHelper.getInstance().rpcExceptionHandler(e);
                }
            }
        });
    }

    private void afterSetPassword(MtopRegisterValidateEmailResponseData response) {
        dismissAlertDialog();
        // Success is judged as on the register screen: a non-null response, actionType "SUCCESS"
        // and a returnValue.
        if (response != null && "SUCCESS".equals(response.actionType) && response.returnValue != null) {
            LoginParam param = new LoginParam();
            // The login uses the loginId and token inside returnValue, not the response's own
            // top-level loginId field.
            param.loginAccount = response.returnValue.loginId;
            param.token = response.returnValue.token;
            param.isFromRegister = true;
            // isFromRegister marks this login as coming straight after registering; scene is
            // always "1012" on this path.
            param.scene = "1012";
            UserLoginActivity.start(this, param, true);
            // Finishing removes this screen from the back stack, so Back from the login screen
            // does not return to the password form.
            finish();
        } else if (response != null) {
            toast(response.message, Toast.LENGTH_SHORT);
        }
    }
}
