/*
 * Drives an account and password login form. afterViews wires click, text and check-code listeners
 * onto views that a subclass has already bound, and a login tap fills the shared mLoginParam
 * through getLoginParams and passes it to LoginBusiness. LoginBusiness answers through the
 * LoginResultFilter callbacks here, which clear the password or show, refresh and hide the
 * check-code row. mLoginParam is read and written by the login tap, the register path, the H5
 * result and the check-code callbacks alike. LoginBusiness is made in onAttach and released in
 * onDestroy.
 */
package com.ali.user.mobile.login.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ali.user.mobile.app.dataprovider.DataProviderFactory;
import com.ali.user.mobile.base.BaseFragment;
import com.ali.user.mobile.common.api.AliUserLogin;
import com.ali.user.mobile.login.LoginType;
import com.ali.user.mobile.login.biz.LoginBusiness;
import com.ali.user.mobile.login.filter.LoginResultFilter;
import com.ali.user.mobile.login.param.LoginParam;
import com.ali.user.mobile.rpc.HistoryAccount;
import com.ali.user.mobile.rpc.login.model.MtopMloginServiceLoginResponseData;
import com.ali.user.mobile.security.ui.R;
import com.ali.user.mobile.ui.widget.AUAutoCompleteTextView;
import com.ali.user.mobile.ui.widget.AUCheckCodeGetter;
import com.ali.user.mobile.ui.widget.AUPwdInputBox;
import com.ali.user.mobile.ui.widget.AUTitleBar;
import com.ali.user.mobile.ui.widget.validator.EditTextHasNullChecker;
import com.ali.user.mobile.utils.AccountUtil;
import com.ali.user.mobile.webview.WebViewActivity;
import com.ut.mini.UTAnalytics;
import com.ut.mini.UTHitBuilders;

/**
 * Account and password login form. A subclass binds the views and calls afterViews().
 */
public abstract class AliUserLoginFragment extends BaseFragment implements View.OnClickListener,
    LoginResultFilter {

    protected AUTitleBar mTitleBar;
    protected TextView mLoginFindPwd;
    protected Button mLoginButton;
    protected AUAutoCompleteTextView mAccountCompleteTextView;
    protected TextView mRegistNewTV;
    protected TextView mSwitchUserLogin;
    protected AUPwdInputBox mPasswordInputBox;
    protected AUCheckCodeGetter mLoginCheckCodeGetter;

    protected AutoCompleteTextView mAccountInputView;
    protected View mArrowDownView;
    protected EditText mPasswordInput;
    protected EditText mCheckCodeInput;
    protected FragmentManager mFragmentManager;

    protected LoginBusiness mLoginBusiness;
    /**
     * Built lazily on the first login tap or replaced by an H5 result, then reused, so fields such
     * as the history ids persist between attempts.
     */
    protected LoginParam mLoginParam;
    protected String mCurrentSelectedAccount;
    /**
     * True while the account field shows a picked history entry; the watcher in afterViews clears
     * it once the text stops matching.
     */
    protected boolean isDropdownAccount;
    protected boolean alipayAccountInTaoFragment;
    /**
     * Its watchers re-check the inputs on every edit and drive mLoginButton's enabled state.
     */
    private final EditTextHasNullChecker mHasNullChecker = new EditTextHasNullChecker();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Made before onCreate, where the subclass reads the register flags into it.
        if (mLoginBusiness == null) {
            mLoginBusiness = new LoginBusiness(mAttachedActivity, this);
        }
    }

    @Override
    protected void afterViews() {
        // These lookups dereference the composite widgets, so a subclass must bind all of them
        // before calling this.
        mFragmentManager = getFragmentManager();
        mAccountInputView = mAccountCompleteTextView.getInputView();
        mArrowDownView = mAccountCompleteTextView.getDownArrowView();
        mPasswordInput = mPasswordInputBox.getEtContent();
        mCheckCodeInput = mLoginCheckCodeGetter.getCheckCodeInput().getEtContent();

        mLoginButton.setOnClickListener(this);
        mLoginFindPwd.setOnClickListener(this);
        mRegistNewTV.setOnClickListener(this);
        mSwitchUserLogin.setOnClickListener(this);
        mTitleBar.setBackButtonListener(this);
        mTitleBar.setRightButtonListener(this);
        mLoginCheckCodeGetter.setCheckCallback(new AUCheckCodeGetter.CheckCodeGetCallback() {
            @Override
            public void onRefresh() {
                // Only asks for a new code; the new image comes back through onCheckCodeRefresh.
                mLoginBusiness.reloadCheckCode();
            }
        });

        // The login button stays disabled while a shown field is empty.
        mHasNullChecker.addNeedEnabledButton(mLoginButton);
        for (EditText input : new EditText[] {mAccountInputView, mPasswordInput, mCheckCodeInput}) {
            // Each input is both registered and watched, so the button state updates on every
            // keystroke in any of them.
            mHasNullChecker.addNeedCheckView(input);
            input.addTextChangedListener(mHasNullChecker);
        }
        // Typing another account leaves the history entry; its masked name keeps it.
        mAccountInputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // TextUtils.equals compares the editable with the masked form of
                // mCurrentSelectedAccount; while the two match, the flag stays, and the first edit
                // that makes them differ clears it. Nothing in this watcher sets it back to true.
                if (isDropdownAccount && !TextUtils.equals(s, AccountUtil.hideAccount(mCurrentSelectedAccount))) {
                    isDropdownAccount = false;
                }
            }
        });
        // Runs only after all listeners are attached.
        super.afterViews();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.loginButton) {
            // Hides the keyboard before the progress dialog appears.
            closeInputMethod(mLoginButton);
            if (mLoginParam == null) {
                mLoginParam = new LoginParam();
            }
            // Clearing the token makes getLoginParams read the typed account, password and check
            // code; a token left over from a register login would make it skip the form.
            mLoginParam.token = null;
            // No history account is passed, so havanaId, deviceTokenKey and alipayHid keep
            // whatever they held before.
            getLoginParams(mLoginParam, null);
            showProgress(getString(R.string.aliuser_login_ing));
            mLoginBusiness.login(mLoginParam);
        } else if (id == R.id.registNewUser) {
            // mLoginParam is still null here if no login has been tapped yet.
            mLoginBusiness.toRegist(mAttachedActivity, mLoginParam);
        } else if (id == R.id.title_bar_back_button) {
            mAttachedActivity.finishCurrentAndNotify();
        } else if (id == R.id.title_bar_right_button) {
            // Logs the help tap to UT analytics before opening the help page.
            UTHitBuilders.UTControlHitBuilder builder = new UTHitBuilders.UTControlHitBuilder(
                "Page_Login1", "Page_Login1_Button-Help");
            UTAnalytics.getInstance().getDefaultTracker().send(builder.build());
            String accountInInput = getAccount();
            String url;
            // A typed account is URL-encoded into bizUserName, so "a b" is sent as "a%20b"; an
            // empty field gets the plain page.
            if (!TextUtils.isEmpty(accountInInput)) {
                url = "https://help.example/pocket/visitorServicePortal.htm?from=n_signin&bizUserName="
                    + Uri.encode(accountInInput);
            } else {
                url = "https://help.example/pocket/visitorServicePortal.htm?from=n_signin";
            }
            Intent intent = new Intent(mAttachedActivity, WebViewActivity.class);
            intent.putExtra("UrlKey", url);
            startActivity(intent);
        }
    }

    /**
     * Fills the param from the form; a token login keeps its account, and a history account adds
     * its ids.
     */
    protected void getLoginParams(LoginParam param, HistoryAccount account) {
        if (account != null) {
            param.havanaId = account.userId;
            param.deviceTokenKey = account.tokenKey;
            // A stored 0 means no id and becomes null, so 5 stays 5 while 0 leaves the field
            // unset.
            param.alipayHid = account.alipayHid == 0 ? null : account.alipayHid;
        }
        // An empty token means a password login; with a token, as after registration, the account,
        // password and check code already in the param are kept.
        if (TextUtils.isEmpty(param.token)) {
            param.loginAccount = getAccount();
            param.loginPassword = mPasswordInput.getText().toString();
            param.checkCode = mCheckCodeInput.getText().toString();
        }
        // Set on every call, whatever the kind of login.
        param.loginType = getLoginType().getType();
        param.tid = DataProviderFactory.getDataProvider().getTID();
    }

    protected String getAccount() {
        // Returns the raw field text with no trimming; subclasses may override it.
        return mAccountInputView.getText().toString();
    }

    /**
     * Logs in with the token registration passed in.
     */
    protected void loginAfterRegister() {
        // Does nothing without a token, including when no param exists yet.
        if (mLoginParam != null && !TextUtils.isEmpty(mLoginParam.token)) {
            mLoginBusiness.login(mLoginParam);
        }
    }

    /**
     * Its type string goes into every LoginParam this form builds.
     */
    public abstract LoginType getLoginType();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the H5 check: 259 continues the login with the param it carries back.
        if (requestCode == 0x101) {
            if (resultCode == 259 && data != null) {
                // The returned param replaces mLoginParam only when it is present; otherwise the
                // current one gets the H5 query string and is sent again.
                LoginParam param = (LoginParam) data.getSerializableExtra("loginParam");
                if (param != null) {
                    mLoginParam = param;
                }
                mLoginParam.h5QueryString = data.getStringExtra("aliusersdk_h5querystring");
                mLoginBusiness.login(mLoginParam);
            } else {
                // Any other result code, or a missing intent, clears the password so it is entered
                // again.
                mPasswordInput.setText(null);
            }
        }
        // Called for every request code, after the H5 case is handled.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSuccess(MtopMloginServiceLoginResponseData data, boolean reuseAccessToken) {
        AliUserLogin.notifyLoginSuccess(data);
    }

    @Override
    public void onError(MtopMloginServiceLoginResponseData data) {
    }

    @Override
    public void onPwdError() {
        mPasswordInput.setText(null);
    }

    @Override
    public void onCheckCodeRefresh(Drawable checkCodeImgDrawable) {
        // A null drawable leaves the previous image in place but still shows the row.
        if (checkCodeImgDrawable != null) {
            mLoginCheckCodeGetter.setCheckCodeImg(checkCodeImgDrawable);
        }
        mLoginCheckCodeGetter.setVisibility(View.VISIBLE);
        // Stops the refresh animation, clears any old code and re-validates, so the button stays
        // disabled until the new code is typed.
        mLoginCheckCodeGetter.stopAnimation();
        mCheckCodeInput.setText(null);
        mHasNullChecker.validate();
    }

    @Override
    public void onResetCheckCode() {
        // Drops the id and code so the next request carries neither; mLoginParam must already
        // exist, as it does after a login tap.
        mLoginParam.checkCodeId = null;
        mLoginParam.checkCode = null;
        mCheckCodeInput.setText(null);
        mLoginCheckCodeGetter.setVisibility(View.GONE);
        // Re-validates after hiding the row, so the empty check-code field no longer holds the
        // button disabled.
        mHasNullChecker.validate();
    }

    @Override
    public void onDestroy() {
        // Releases LoginBusiness before the base teardown.
        mLoginBusiness.release();
        super.onDestroy();
    }
}
