/*
 * Collects an account name, sends it to the register service on a background thread, and opens the
 * web page the gateway returns. onCreate wires the button to register(). register() shows a
 * progress dialog, runs the network call off the main thread and posts the answer back to
 * afterRegister() on the main thread. afterRegister closes the dialog and either launches the
 * register web view with the URL and token or shows the gateway's message. A failed call goes to
 * the shared exception helper instead.
 */
package com.ali.user.mobile.register.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ali.user.mobile.base.BaseFragmentActivity;
import com.ali.user.mobile.register.service.impl.UserRegisterServiceImpl;
import com.ali.user.mobile.rpc.exception.RpcException;
import com.ali.user.mobile.rpc.register.model.MtopRegisterValidateEmailResponseData;
import com.ali.user.mobile.security.ui.R;
import com.ali.user.mobile.ui.widget.AUTitleBar;
import com.ali.user.mobile.utils.BackgroundExecutor;
import com.ali.user.mobile.utils.MainThreadExecutor;
import com.ali.user.mobile.utils.SDKExceptionHelper;
import com.ali.user.mobile.webview.AliUserRegisterWebview;

/**
 * Starts a registration for an account and opens its register page.
 */
public class AliUserRegisterActivity extends BaseFragmentActivity {
    /**
     * Holds the typed account; it is read only when the register button is clicked.
     */
    private EditText mAccountInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aliuser_register_activity);
        AUTitleBar titleBar = (AUTitleBar) findViewById(R.id.titlebar);
        titleBar.setTitleText(getString(R.string.aliuser_register_title));
        mAccountInput = (EditText) findViewById(R.id.registerAccountInput);
        findViewById(R.id.registerButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register(mAccountInput.getText().toString().trim());
            }
        });
    }

    private void register(final String account) {
        // The dialog opened here is closed either in afterRegister or in the RpcException branch
        // below.
        showProgress("");
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final MtopRegisterValidateEmailResponseData response = UserRegisterServiceImpl.getInstance()
                        .register(account);
                    // afterRegister touches views, so the answer is posted to the main thread
                    // instead of being handled on this worker thread.
                    MainThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            afterRegister(response);
                        }
                    });
                } catch (RpcException e) {
                    dismissAlertDialog();
                    SDKExceptionHelper.getInstance().rpcExceptionHandler(e);
                }
            }
        });
    }

    private void afterRegister(MtopRegisterValidateEmailResponseData response) {
        dismissAlertDialog();
        // Success needs all three: a response, actionType "SUCCESS" and a returnValue. A null
        // response only closes the dialog and shows nothing.
        if (response != null && "SUCCESS".equals(response.actionType) && response.returnValue != null) {
            Intent intent = new Intent(this, AliUserRegisterWebview.class);
            // The URL and token travel under the extra keys "UrlKey" and "token", which the
            // receiving screen has to use.
            intent.putExtra("UrlKey", response.returnValue.registerUrl);
            intent.putExtra("token", response.returnValue.token);
            startActivity(intent);
        } else if (response != null) {
            toast(response.message, Toast.LENGTH_SHORT);
        }
    }
}
