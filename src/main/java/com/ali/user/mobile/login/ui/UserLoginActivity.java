/*
 * Shows TaobaoUserLoginFragment in loginContainer with the intent extras as its arguments, and
 * builds a new fragment each time a new intent arrives. start sends the LoginParam as a JSON
 * string, and its flags make a running instance receive the intent in onNewIntent.
 */
package com.ali.user.mobile.login.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ali.user.mobile.base.BaseFragmentActivity;
import com.ali.user.mobile.login.param.LoginParam;
import com.ali.user.mobile.security.ui.R;
import com.alibaba.fastjson.JSON;

/**
 * The plain login page; the intent's extras are the login fragment's arguments.
 */
public class UserLoginActivity extends BaseFragmentActivity {

    /**
     * Opens the page with a login param; a token in it logs in at once.
     */
    public static void start(Context context, LoginParam param, boolean utFromRegister) {
        Intent intent = new Intent(context, UserLoginActivity.class);
        // Stored as JSON text, not as a Serializable like the H5 result.
        intent.putExtra("key_loginParam", JSON.toJSONString(param));
        intent.putExtra("ut_from_register", utFromRegister);
        // With CLEAR_TOP and SINGLE_TOP, an existing instance has the activities above it closed
        // and gets onNewIntent instead of a second copy starting.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isLoginObserver = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aliuser_activity_container);
        if (savedInstanceState == null) {
            showLoginFragment(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the new extras.
        setIntent(intent);
        showLoginFragment(intent);
    }

    private void showLoginFragment(Intent intent) {
        TaobaoUserLoginFragment fragment = new TaobaoUserLoginFragment();
        // replace drops the old form; allowing state loss keeps the commit from throwing if a new
        // intent arrives after state was saved.
        fragment.setArguments(intent.getExtras());
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.loginContainer, fragment, "aliuser_taobao_login").commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        finishCurrentAndNotify();
    }
}
