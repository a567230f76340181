/*
 * Hosts AccountFragment in loginContainer and keeps the last LoginParam that any activity result
 * carried, exposed through getLoginParam.
 */
package com.ali.user.mobile.login.ui;

import android.content.Intent;
import android.os.Bundle;

import com.ali.user.mobile.base.BaseFragmentActivity;
import com.ali.user.mobile.login.param.LoginParam;
import com.ali.user.mobile.security.ui.R;

/**
 * Login page of the saved accounts (AccountFragment).
 */
public class UserAccountActivity extends BaseFragmentActivity {
    private LoginParam mLoginParam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isLoginObserver = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aliuser_activity_container);
        // Only on first creation; after a re-creation the fragment manager restores the fragment,
        // and adding it again would make a second one.
        if (savedInstanceState == null) {
            AccountFragment fragment = new AccountFragment();
            // The activity's extras become the fragment's arguments unchanged.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                .add(R.id.loginContainer, fragment, "aliuser_account_login").commit();
        }
    }

    /**
     * The login param an H5 check handed back, or null.
     */
    public LoginParam getLoginParam() {
        return mLoginParam;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Checked for every request code; a result without the extra keeps the previous param.
        if (data != null && data.getSerializableExtra("loginParam") != null) {
            mLoginParam = (LoginParam) data.getSerializableExtra("loginParam");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        finishCurrentAndNotify();
    }
}
