/*
 * Binds the eight views the base login form needs from the shared login layout, hides the
 * switch-login and find-password links, and gives the password box its own hint. It then runs
 * afterViews. getLoginType marks every request this form builds as ALIPAY_ACCOUNT.
 */
package com.ali.user.mobile.login.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ali.user.mobile.login.LoginType;
import com.ali.user.mobile.security.ui.R;
import com.ali.user.mobile.ui.widget.AUAutoCompleteTextView;
import com.ali.user.mobile.ui.widget.AUCheckCodeGetter;
import com.ali.user.mobile.ui.widget.AUPwdInputBox;
import com.ali.user.mobile.ui.widget.AUTitleBar;

/**
 * The same login form for the other account type.
 */
public class AlipayUserLoginFragment extends AliUserLoginFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Same layout as the other form; only the visibility and hint changes below tell the two
        // apart.
        View view = inflater.inflate(R.layout.taobaouser_login_fragment, container, false);
        mTitleBar = (AUTitleBar) view.findViewById(R.id.titlebar);
        mLoginFindPwd = (TextView) view.findViewById(R.id.loginFindPwd);
        mLoginButton = (Button) view.findViewById(R.id.loginButton);
        mAccountCompleteTextView = (AUAutoCompleteTextView) view.findViewById(R.id.userAccountInput);
        mRegistNewTV = (TextView) view.findViewById(R.id.registNewUser);
        mSwitchUserLogin = (TextView) view.findViewById(R.id.switchLogin);
        mPasswordInputBox = (AUPwdInputBox) view.findViewById(R.id.userPasswordInput);
        mLoginCheckCodeGetter = (AUCheckCodeGetter) view.findViewById(R.id.checkCodeGetter);
        mSwitchUserLogin.setVisibility(View.GONE);
        mLoginFindPwd.setVisibility(View.GONE);
        mPasswordInputBox.setHint(getString(R.string.inputAlipayPwdHint));
        // Must come after every findViewById, since afterViews reads all eight bound views and
        // would fail on a null one.
        afterViews();
        return view;
    }

    @Override
    public LoginType getLoginType() {
        return LoginType.ALIPAY_ACCOUNT;
    }
}
