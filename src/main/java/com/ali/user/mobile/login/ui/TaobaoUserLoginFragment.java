/*
 * Drives the account-and-password login screen: it builds the view, restores the last used account
 * from stored login history, and routes clicks to login, password reset, single sign-on or a
 * switch to the Alipay login fragment. Creation runs onCreate, which parses the launch arguments
 * into mLoginParam, then onCreateView, which binds widgets, runs afterViews and starts an async
 * history load. When the history arrives on the main thread, readRecentHistory and setRecentList
 * attach the dropdown adapter, and updateRecentList picks the account to show. Deleting an entry
 * runs off the main thread and then refreshes the adapter and the shown account on the main
 * thread. The flag isDropdownAccount, the full name in mCurrentSelectedAccount and mLoginType are
 * shared by all these paths.
 */
package com.ali.user.mobile.login.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ali.user.mobile.app.dataprovider.DataProviderFactory;
import com.ali.user.mobile.app.init.Debuggable;
import com.ali.user.mobile.app.login.dataprovider.TaobaoAppProvider;
import com.ali.user.mobile.coordinator.CoordinatorWrapper;
import com.ali.user.mobile.info.AppInfo;
import com.ali.user.mobile.log.AliUserLog;
import com.ali.user.mobile.login.LoginType;
import com.ali.user.mobile.login.biz.LoginBusiness;
import com.ali.user.mobile.login.data.SecurityGuardManagerWraper;
import com.ali.user.mobile.login.param.LoginParam;
import com.ali.user.mobile.login.ui.adapter.LoginHistoryAdapter;
import com.ali.user.mobile.login.ui.helper.FragmentHelper;
import com.ali.user.mobile.rpc.HistoryAccount;
import com.ali.user.mobile.rpc.LoginHistory;
import com.ali.user.mobile.security.ui.R;
import com.ali.user.mobile.ui.widget.AUAutoCompleteTextView;
import com.ali.user.mobile.ui.widget.AUCheckCodeGetter;
import com.ali.user.mobile.ui.widget.AUPwdInputBox;
import com.ali.user.mobile.ui.widget.AUResizeLinearLayout;
import com.ali.user.mobile.ui.widget.AUTitleBar;
import com.ali.user.mobile.ui.widget.WidgetExtension;
import com.ali.user.mobile.utils.AccountUtil;
import com.ali.user.mobile.utils.BackgroundExecutor;
import com.ali.user.mobile.utils.MainThreadExecutor;
import com.ali.user.mobile.utils.ResourceUtil;
import com.ali.user.mobile.utils.StringUtil;
import com.ali.user.mobile.utils.Utils;
import com.alibaba.fastjson.JSON;
import com.taobao.android.sso.v2.launch.SsoLogin;
import com.taobao.android.sso.v2.launch.model.ISsoRemoteParam;
import com.taobao.statistic.TBS;
import com.ut.mini.UTAnalytics;
import com.ut.mini.UTHitBuilders;

import java.util.List;

public class TaobaoUserLoginFragment extends AliUserLoginFragment implements View.OnLongClickListener {

    /**
     * Log tag; debug logging in onCreateView is only written when Debuggable.isDebug() is true.
     */
    protected final String TAG = "login.TaobaoUserLoginFragment";

    /**
     * Single sign-on row; it is shown only when the data provider asks for it and the device
     * supports one of the two sign-on targets.
     */
    protected LinearLayout ssoContainer;
    protected ImageView ssoLoginBtn;
    /**
     * Its text is set to the YunOS or the Taobao sign-on label in onCreateView, and onClick
     * compares against that text to decide which sign-on app to launch.
     */
    protected TextView ssoLoginTV;

    /**
     * Last stored history, set when the async load in setUserAccountFromHistory finishes; its
     * index points at the account to restore.
     */
    LoginHistory loginHistory;
    /**
     * Entries shown in the dropdown; after a delete this is replaced by a fresh read from storage.
     */
    List<HistoryAccount> loginHistoryList;
    AUResizeLinearLayout mViewContainers;
    private LoginHistoryAdapter<HistoryAccount> mLoginHistoryAdapter;
    /**
     * Only consulted by getLoginType while isDropdownAccount is true; any typed account is treated
     * as a Taobao account.
     */
    private LoginType mLoginType = LoginType.TAOBAO_ACCOUNT;
    /**
     * Start time for the render-time event; taken from the "startTime" argument, or the current
     * time if that is missing or not positive.
     */
    public long mRenderStartTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A saved layout name under "key_fragment_taobao" lets a recreated fragment inflate the
        // same layout by resource name instead of the default one.
        String layout = null;
        if (savedInstanceState != null) {
            layout = savedInstanceState.getString("key_fragment_taobao");
        }
        View parentView = super.onCreateView(inflater, container, savedInstanceState);

        View view = null;
        try {
            // A layout from the parent class takes priority; this fragment only inflates its own
            // when the parent returns null.
            if (parentView == null) {
                if (StringUtil.isBlank(layout)) {
                    view = inflater.inflate(R.layout.taobaouser_login_fragment, container, false);
                } else {
                    int layoutId = ResourceUtil.getLayoutId(layout);
                    view = inflater.inflate(layoutId, container, false);
                }
            } else {
                view = parentView;
            }
        } catch (Exception e) {
            // If inflation throws, the hosting activity is closed and the view returned is null,
            // since view is only assigned after a successful inflate.
            if (getActivity() != null) {
                try {
                    getActivity().finish();
                } catch (Exception innerE) {
                }
            }
            return view;
        }

        mTitleBar = (AUTitleBar) view.findViewById(R.id.titlebar);
        mLoginFindPwd = (TextView) view.findViewById(R.id.loginFindPwd);
        mLoginButton = (Button) view.findViewById(R.id.loginButton);
        mAccountCompleteTextView = (AUAutoCompleteTextView) view
                                                             .findViewById(R.id.userAccountInput);
        mAccountCompleteTextView.getDownArrowView().setOnClickListener(this);
        mRegistNewTV = (TextView) view.findViewById(R.id.registNewUser);
        mViewContainers = (AUResizeLinearLayout) view.findViewById(R.id.viewContainers);
        // Keyboard state 1 shifts the content upward with a negative top padding so the login
        // button stays above the keyboard; state 0 restores zero padding.
        mViewContainers.setKeyBordStateListener(new AUResizeLinearLayout.KeyBordStateListener() {
            @Override
            public void onStateChange(int state, int keyboardHeight) {

                switch (state) {
                    case 1: {
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            int deviceHeight = getActivity().getWindowManager().getDefaultDisplay()
                                .getHeight(); // 获取设备高度
                            // Only screens taller than 1000 pixels are adjusted.
                            if (deviceHeight > 1000) { // 横向不展示
                                int[] location = new int[2];
                                mLoginButton.getLocationOnScreen(location); // 获取登录按钮位置信息

                                // 已知按钮宽90dp  左上角坐标是location[1]
                                int btnBottomPos = (deviceHeight - location[1] - (int) (90 * getResources()
                                    .getDisplayMetrics().density));  // 登录按钮距底部的距离，键盘高度大于此高度时才上移

                                // 需要上移的距离
                                int needMoveUp = 0;
                                // When the keyboard is not taller than the free space, needMoveUp
                                // stays 0 and the padding is reset to zero.
                                if (btnBottomPos <= keyboardHeight) {
                                    needMoveUp = keyboardHeight - btnBottomPos;
                                }
                                // 利用Padding避免挡住底部按钮
                                mViewContainers.setPadding(0, -needMoveUp, 0, 0);
                            }
                        } catch (Exception e) {
                        }
                        break;
                    }
                    case 0:
                        mViewContainers.setPadding(0, 0, 0, 0);
                        break;
                }

            }
        });
        mSwitchUserLogin = (TextView) view.findViewById(R.id.switchLogin);
        mPasswordInputBox = (AUPwdInputBox) view.findViewById(R.id.userPasswordInput);
        mPasswordInputBox
            .setPasswordVisibleStateChangeListener(new AUPwdInputBox.PasswordVisibleStateChangeListener() {
                @Override
                public void onPasswordVisible(boolean visible) {
                    if (visible) {
                        UTHitBuilders.UTControlHitBuilder builder = new UTHitBuilders.UTControlHitBuilder(
                            "Page_Login1", "Page_Login1_Button-ShowPwd");
                        UTAnalytics.getInstance().getDefaultTracker().send(builder.build());
                    }
                }
            });
        mLoginCheckCodeGetter = (AUCheckCodeGetter) view.findViewById(R.id.checkCodeGetter);

        ssoContainer = (LinearLayout) view.findViewById(R.id.sso_container);
        ssoLoginBtn = (ImageView) view.findViewById(R.id.user_sso_v2_btn);
        ssoLoginTV = (TextView) view.findViewById(R.id.user_sso_v2_type_tv);

        // afterViews needs the widget fields above to be bound already, because it toggles their
        // visibility and then calls the parent's setup.
        afterViews();
        if (DataProviderFactory.getDataProvider().needSsoV2Login()) {
            ssoContainer.setVisibility(View.VISIBLE);
            ssoLoginBtn.setVisibility(View.VISIBLE);
            ssoLoginBtn.setOnClickListener(this);
            // YunOS sign-on is checked before Taobao sign-on, so a device that supports both gets
            // the YunOS button and label.
            if (Utils.isYunOS()
                && Utils.isSupportYunOSSsoV2(mAttachedActivity.getApplication())) {
                ssoLoginBtn.setImageResource(R.drawable.aliuser_sso_logo_yunos);
                ssoLoginTV.setText(R.string.aliuser_sso_v2_yunos_login);
            } else if (Utils.isSupportTBSsoV2(mAttachedActivity.getApplication())) {
                ssoLoginBtn.setImageResource(R.drawable.aliuser_sso_logo_taobao);
                ssoLoginTV.setText(R.string.aliuser_sso_v2_taobao_login);
            } else {
                ssoContainer.setVisibility(View.GONE);
                ssoLoginBtn.setVisibility(View.GONE);
            }
        } else {
            ssoContainer.setVisibility(View.GONE);
            ssoLoginBtn.setVisibility(View.GONE);
        }

        //设置上次登录账号
        setUserAccountFromHistory();

        if (Debuggable.isDebug()) {
            AliUserLog.d(TAG, "onCreateView");
        }
        return view;
    }

    /**
     * Reads stored history off the main thread and applies it in onPostExecute on the main thread.
     * Apart from setting the loginHistory field, the history is only used when the app is not the
     * Taobao app.
     */
    private void setUserAccountFromHistory() {
        new CoordinatorWrapper<Object, Void, LoginHistory>().execute(new AsyncTask<Object, Void, LoginHistory>() {
            @Override
            protected LoginHistory doInBackground(Object... objects) {
                return SecurityGuardManagerWraper.getLoginHistory();
            }

            @Override
            protected void onPostExecute(LoginHistory result) {
                loginHistory = result;
                if (loginHistory != null && loginHistory.accountHistory != null
                    && loginHistory.accountHistory.size() > 0 && !DataProviderFactory.getDataProvider().isTaobaoApp() ) {
                    int historyIndex = loginHistory.index;
                    loginHistoryList = loginHistory.accountHistory;
                    // An index outside the list falls back to the last entry here. Example: index
                    // 5 with 3 entries uses entry 2.
                    if (historyIndex < 0 || historyIndex >= loginHistory.accountHistory.size()) {
                        historyIndex = loginHistory.accountHistory.size() - 1;
                    }

                    //设置上次登录账号
                    if (loginHistory.accountHistory.get(historyIndex).alipayHid == 0L) {
                        mCurrentSelectedAccount = loginHistory.accountHistory.get(historyIndex).userInputName;
                        isDropdownAccount = true;
                        String displayAccount = AccountUtil.hideAccount(mCurrentSelectedAccount);
                        if (!TextUtils.isEmpty(displayAccount)) {
                            mAccountCompleteTextView.getInputView().setText(displayAccount);

                        }
                        alipayAccountInTaoFragment = false;
                    } else {
                        alipayAccountInTaoFragment = true;
                    }
                }
                // The dropdown adapter is built only after the history has loaded, so
                // setRecentList sees the list from this load.
                if (!DataProviderFactory.getDataProvider().isTaobaoApp()) {
                    readRecentHistory();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //初始化loginParams
        initParams();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Closes any page record still open for this activity before opening one named
        // Page_Login1, so each resume starts a new page view.
        UTAnalytics.getInstance().getDefaultTracker().pageDisAppear(getActivity());
        UTAnalytics.getInstance().getDefaultTracker()
                .pageAppearDonotSkip(getActivity(), "Page_Login1");
    }

    private void initParams() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The login parameter arrives as a JSON string under "key_loginParam". When it is
            // empty, mLoginParam keeps whatever value it already had.
            String params = (String) bundle.get("key_loginParam");
            if (!TextUtils.isEmpty(params)) {
                mLoginParam = JSON.parseObject(params, LoginParam.class);
            }
            if (mLoginParam != null) {
                mLoginBusiness.isFromRegist = mLoginParam.isFromRegister;
            }
            // With no parameter, the register account becomes an empty string rather than null,
            // which still compares unequal to a real login account later.
            mLoginBusiness.registAccount = mLoginParam == null? "" : mLoginParam.loginAccount;
            mLoginBusiness.utFromRegist = bundle.getBoolean("ut_from_register");
            mRenderStartTime = bundle.getLong("startTime");
        }
        // A missing "startTime" reads as 0, so the render clock then starts now and the reported
        // load time covers only this fragment.
        if (mRenderStartTime <= 0) {
            mRenderStartTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void afterViews() {
        mRegistNewTV.setVisibility(View.VISIBLE);
        // The reset-password link is hidden only when the provider is a TaobaoAppProvider that
        // reports reset as degraded; other providers always keep it.
        if (DataProviderFactory.getDataProvider() instanceof TaobaoAppProvider
            && ((TaobaoAppProvider) DataProviderFactory.getDataProvider()).isFindPWDDegrade())
            mLoginFindPwd.setVisibility(View.GONE);

        if (DataProviderFactory.getDataProvider() instanceof TaobaoAppProvider
            && ((TaobaoAppProvider) DataProviderFactory.getDataProvider()).needAlipayLogin()) {
            mSwitchUserLogin.setVisibility(View.VISIBLE);
        } else {
            mSwitchUserLogin.setVisibility(View.GONE);
        }
        // Cleared before the parent's setup so a fresh view starts as typed input until history or
        // a dropdown pick sets it again.
        isDropdownAccount = false;
        super.afterViews();

        //记录渲染时间
        TBS.Ext.commitEvent("Page_Login", 65178, "load", System.currentTimeMillis() - mRenderStartTime, "", "");

        //页面打开时，广播出去
        LocalBroadcastManager.getInstance(mAttachedActivity.getApplicationContext())
                .sendBroadcast(new Intent("com.ali.user.sdk.login.OPEN"));
    }

    /**
     * Posts the adapter setup to the main thread because the adapter binds to a view.
     */
    final void readRecentHistory() {
        MainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                setRecentList();
            }
        });
    }

    /**
     * The fragment is passed twice to the adapter; it implements both the click and the long-click
     * listener, handled in onClick and onLongClick.
     */
    final void setRecentList() {
        mLoginHistoryAdapter = new LoginHistoryAdapter<HistoryAccount>(mAttachedActivity, this,
            this, loginHistoryList);
        mAccountInputView.setAdapter(mLoginHistoryAdapter);
        updateRecentList();
    }

    /**
     * 初始化历史账户
     * 有如下3种情况：
     * 1、param非空，用param中的账号申请登录校验token。
     * 2、历史账号非空，用历史账号。
     * 3、历史账号为空，不使用历史账号
     *
     */
    private void updateRecentList() {

        // Everything here depends on the arrow view; when it is null, neither the account text nor
        // a param login is touched.
        if (mArrowDownView != null) {
            // The dropdown arrow is shown only when there is at least one history entry.
            mArrowDownView.setVisibility(loginHistoryList != null && loginHistoryList.size() > 0 ? View.VISIBLE : View.GONE);

            String currentName = mAccountInputView.getText().toString();

            //检查有没param
            if (mLoginParam != null) {
                //param有参数时用param中的参数
                isDropdownAccount = false;
                mCurrentSelectedAccount = mLoginParam.loginAccount;
                // The param's account replaces the masked history entry; an empty one clears it.
                mAccountInputView.setText(null);
                initAccount(mCurrentSelectedAccount);

                // An auto-login runs only when the parameter carries a non-empty token. It first
                // looks up a matching history account in the background, then merges it into the
                // param and logs in on the main thread.
                if (!TextUtils.isEmpty(mLoginParam.token)) {
                    new CoordinatorWrapper<Object, Void, HistoryAccount>().execute(new AsyncTask<Object, Void, HistoryAccount>() {
                        @Override
                        protected HistoryAccount doInBackground(Object... objects) {
                            return SecurityGuardManagerWraper.matchHistoryAccount(mLoginParam.loginAccount);
                        }

                        @Override
                        protected void onPostExecute(HistoryAccount result) {
                            getLoginParams(mLoginParam, result);
                            // Created here on demand so the login can proceed even if the business
                            // object was never set up.
                            if (mLoginBusiness == null) {
                                mLoginBusiness = new LoginBusiness(mAttachedActivity,
                                    TaobaoUserLoginFragment.this);
                            }

                            //如果登录账号和注册账号不同，则不验证
                            if (mLoginBusiness.isFromRegist
                                && !TextUtils.equals(mLoginBusiness.registAccount,
                                    mLoginParam.loginAccount)) {
                                mLoginBusiness.isFromRegist = false;
                            }
                            mLoginBusiness.login(mLoginParam); // 使用param中带的用户名直接登录
                        }
                    });

                }
            } else if (isDropdownAccount || TextUtils.isEmpty(currentName)) {
                //用历史账号
                isDropdownAccount = false;
                if (loginHistory != null) {
                    int historyIndex = loginHistory.index;
                    if (loginHistoryList != null && loginHistoryList.size() > 0) {
                        HistoryAccount account;
                        // Unlike the history load, an index out of range falls back to the first
                        // entry here. Example: index 5 with 3 entries uses entry 0.
                        if (historyIndex < 0 || historyIndex >= loginHistoryList.size()) {
                            account = loginHistoryList.get(0);
                        } else {
                            account = loginHistoryList.get(historyIndex);
                        }
                        if (account != null) {
                            mCurrentSelectedAccount = account.userInputName;
                            // The full name stays in mCurrentSelectedAccount while the field shows
                            // only the masked form.
                            initAccount(AccountUtil.hideAccount(mCurrentSelectedAccount));
                            isDropdownAccount = true;

                            if (LoginType.ALIPAY_ACCOUNT.getType().equals(account.loginType)) {
                                mLoginType = LoginType.ALIPAY_ACCOUNT;
                            } else {
                                mLoginType = LoginType.TAOBAO_ACCOUNT;
                            }

                            if (account.alipayHid != 0L) {
                                alipayAccountInTaoFragment = true;
                            } else {
                                alipayAccountInTaoFragment = false;
                            }

                        }
                    } else {
                        // Runs when a history object exists but its list is empty, for example
                        // after the last entry is deleted, so no masked name stays behind.
                        mAccountInputView.setText(null);
                    }
                } else {
                    alipayAccountInTaoFragment = false;
                }
            }
        }
    }

    @Override
    protected String getAccount() {
        // While a dropdown or history account is active, the field shows a masked name, so the
        // stored full name is returned instead of the field text.
        if (isDropdownAccount) {
            return mCurrentSelectedAccount;
        }
        return mAccountInputView.getText().toString();
    }

    private void initAccount(String name) {
        try {
            // Setting text on an AutoCompleteTextView filters and can pop up suggestions; raising
            // the threshold to the maximum prevents that while the name is set, and the old value
            // is restored afterwards.
            int oldThreshold = mAccountInputView.getThreshold();
            mAccountInputView.setThreshold(Integer.MAX_VALUE);
            mAccountInputView.requestFocus();
            // A null or empty name leaves the current text in place; callers that want to clear
            // the field call setText(null) first.
            if (!TextUtils.isEmpty(name)) {
                mAccountInputView.setText(name);
                mAccountInputView.setSelection(name.length());
            }
            mAccountInputView.setThreshold(oldThreshold);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e2) {
            e2.printStackTrace();
        }
    }

    @Override
    protected void loginAfterRegister() {
        // Login after registration is handed to the parent only inside the Taobao app; elsewhere
        // it does nothing.
        if (DataProviderFactory.getDataProvider().isTaobaoApp()) {
            super.loginAfterRegister();
        }
    }

    @Override
    public void onClick(View v) {
        // The parent handles its own clicks first; the id checks below only add the behaviour of
        // this screen.
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.switchLogin) {
            //切换到支付宝登录
            UTHitBuilders.UTControlHitBuilder builder = new UTHitBuilders.UTControlHitBuilder(
                "Page_Login1", "Page_Login1_Button-ChooseAlipayLogin");
            UTAnalytics.getInstance().getDefaultTracker().send(builder.build());

            // A fully custom Alipay fragment supplied through WidgetExtension takes priority over
            // the default one.
            if (WidgetExtension.widgetExtension != null
                && null != WidgetExtension.widgetExtension.getFullyCustomizeAlipayFragment()) {
                FragmentHelper.switchAlipayCustom(mFragmentManager);
            }else{
                switchAlipayDefault();
            }

            // The fragment tagged "aliuser_taobao_login" is hidden rather than removed, so the
            // Alipay screen can later show it again with its state intact.
            Fragment taoFragment = mFragmentManager
                .findFragmentByTag("aliuser_taobao_login");
            if (taoFragment != null && taoFragment.isVisible()) {
                try {
                    mFragmentManager.beginTransaction().hide(taoFragment).commitAllowingStateLoss();
                } catch (Exception exp) {
                }
            }
        } else if (id == R.id.loginFindPwd) {
            UTHitBuilders.UTControlHitBuilder builder = new UTHitBuilders.UTControlHitBuilder(
                "Page_Login1", "Page_Login1_Button-ResetPwd");
            UTAnalytics.getInstance().getDefaultTracker().send(builder.build());

            // Accounts that carry an Alipay id get an info dialog instead of the reset flow; other
            // accounts go to reset with the full account from getAccount.
            if (alipayAccountInTaoFragment) {
                mActivityHelper.alert(
                    "",
                    mAttachedActivity.getResources().getString(R.string.alimember_alipay_findpwd),
                    mAttachedActivity.getResources().getString(R.string.alimember_alert_agree),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mActivityHelper.dismissAlertDialog();
                        }
                    }, null, null);
            } else {
                mLoginBusiness.toForgetPassword(mAttachedActivity, getAccount());
            }
        } else if (id == R.id.user_sso_v2_btn) {
            // The shown label tells which sign-on target was chosen in onCreateView. If launching
            // fails, a network-error broadcast is sent so listeners can react.
            if (TextUtils.equals(ssoLoginTV.getText(), getText(R.string.aliuser_sso_v2_taobao_login))) {
                try {
                    SsoLogin.launchTao(mAttachedActivity, getSsoRemoteParam());
                } catch (Exception e) {
                    e.printStackTrace();
                    Intent i = new Intent("com.ali.user.sdk.login.NETWORK_ERROR");
                    LocalBroadcastManager.getInstance(
                        DataProviderFactory.getApplicationContext()).sendBroadcast(i);
                }
            } else if (TextUtils.equals(ssoLoginTV.getText(), getText(R.string.aliuser_sso_v2_yunos_login))) {
                try {
                    SsoLogin.launchYunOS(mAttachedActivity, getSsoRemoteParam());
                } catch (Exception e) {
                    e.printStackTrace();
                    Intent i = new Intent("com.ali.user.sdk.login.NETWORK_ERROR");
                    LocalBroadcastManager.getInstance(
                        DataProviderFactory.getApplicationContext()).sendBroadcast(i);
                }
            }
        } else if (id == R.id.accountSwithArrow) {
            try {
                mAccountInputView.showDropDown();
                // A threshold of 0 together with an empty filter makes the dropdown list every
                // history entry, not only those matching the current text.
                mAccountInputView.setThreshold(0);
                Filter filter = mLoginHistoryAdapter.getFilter();
                if (filter != null) {
                    filter.filter(null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == R.id.name) {
            // Rows of the history dropdown carry the id name, and their tag holds the
            // HistoryAccount that onItemClick reads.
            onItemClick(v);
        }
    }

    private void switchAlipayDefault(){
        Fragment alipayFragment = mFragmentManager
                .findFragmentByTag("aliuser_alipay_login");
        // An existing Alipay fragment is shown again if it is hidden; otherwise a new instance is
        // added under the same tag into the login container.
        if (alipayFragment != null && alipayFragment.isHidden()) {
            mFragmentManager.beginTransaction().show(alipayFragment).commit();
        } else {
            AlipayUserLoginFragment alipayUserLoginFragment = new AlipayUserLoginFragment();
            try {
                mFragmentManager
                        .beginTransaction()
                        .add(R.id.loginContainer, alipayUserLoginFragment,
                                "aliuser_alipay_login")
                        .commitAllowingStateLoss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Gathers the device and app ids the sign-on apps need. Each getter reads the provider or
     * AppInfo when it is called, and getServerTime supplies none.
     */
    private ISsoRemoteParam getSsoRemoteParam() {
        return new ISsoRemoteParam() {

            @Override
            public String getTtid() {
                return DataProviderFactory.getDataProvider().getTTID();
            }

            @Override
            public String getImei() {
                return DataProviderFactory.getDataProvider().getImei();
            }

            @Override
            public String getImsi() {
                return DataProviderFactory.getDataProvider().getImsi();
            }

            @Override
            public String getServerTime() {
                return null;
            }

            @Override
            public String getDeviceId() {
                return DataProviderFactory.getDataProvider().getDeviceId();
            }

            @Override
            public String getAppKey() {
                return DataProviderFactory.getDataProvider().getAppkey();
            }

            @Override
            public String getApdid() {
                return AppInfo.getInstance().getApdid();
            }

            @Override
            public String getUmidToken() {
                return AppInfo.getInstance().getUmidToken();
            }

            @Override
            public String getAtlas() {
                // Returns "daily" only when the provider's environment type is 1; every other
                // environment returns null.
                if(DataProviderFactory.getDataProvider().getEnvType() == 1) {
                    return "daily";
                }
                return null;
            }
        };
    }

    @Override
    public LoginType getLoginType() {
        // Only an account picked from history can log in as Alipay; typed input is always a Taobao
        // account.
        if (isDropdownAccount) {
            return this.mLoginType;
        } else {
            return LoginType.TAOBAO_ACCOUNT;
        }
    }

    @Override
    public void onDestroy() {

        // The listener is cleared and the reference dropped before the parent's teardown, so no
        // callback reaches this fragment after destroy.
        if (mPasswordInputBox != null) {
            mPasswordInputBox.setPasswordVisibleStateChangeListener(null);
            mPasswordInputBox = null;
        }

        super.onDestroy();
    }

    public void onItemClick(View view) {
        // A threshold of 1 undoes the 0 set when the arrow opened the full list, so typing filters
        // normally again.
        mAccountInputView.setThreshold(1);
        HistoryAccount item = (HistoryAccount) view.getTag();
        String accountName = AccountUtil.hideAccount(item.userInputName);

        if (LoginType.ALIPAY_ACCOUNT.getType().equals(item.loginType)) {
            mLoginType = LoginType.ALIPAY_ACCOUNT;
        } else {
            mLoginType = LoginType.TAOBAO_ACCOUNT;
        }
        if (item.alipayHid != 0L) {
            alipayAccountInTaoFragment = true;
        } else {
            alipayAccountInTaoFragment = false;
        }

        // The password hint follows the picked entry: Alipay accounts get the Alipay password
        // hint.
        if (item.alipayHid != 0L) {
            mPasswordInput.setHint(mAttachedActivity.getResources().getString(
                R.string.inputAlipayPwdHint));
        } else {
            mPasswordInput.setHint(mAttachedActivity.getResources().getString(
                R.string.inputPwdHint));
        }
        // The password is cleared only when a different account is picked; picking the same
        // account again keeps what was typed.
        if (TextUtils.isEmpty(mCurrentSelectedAccount)
            || !mCurrentSelectedAccount.equals(item.userInputName)) {
            mCurrentSelectedAccount = item.userInputName;
            mPasswordInput.setText(null);
        }
        // The flag stays false while the field text is replaced and is set true only after the
        // masked name is in place.
        isDropdownAccount = false;
        if (!TextUtils.isEmpty(accountName)) {
            mAccountInputView.setText(accountName);
            mAccountInputView.setSelection(accountName.length());
        }
        mAccountInputView.requestFocus();

        isDropdownAccount = true;
        mAccountInputView.dismissDropDown();
    }

    @Override
    public boolean onLongClick(final View view) {
        // Nothing happens if the fragment is detached, but the long click is still consumed, so no
        // normal click fires on the row.
        if (mAttachedActivity != null) {
            alert(mAttachedActivity.getResources().getString(R.string.aliuser_account_remove_title),
                mAttachedActivity.getResources().getString(R.string.aliuser_account_remove_info),
                mAttachedActivity.getResources().getString(R.string.aliuser_account_remove_delete),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The account is read from the row's tag when the user confirms, and it is
                        // deleted on a background thread.
                        final HistoryAccount account = (HistoryAccount) view.getTag();
                        BackgroundExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                UTHitBuilders.UTControlHitBuilder builder = new UTHitBuilders.UTControlHitBuilder(
                                    "Page_Login1", "Page_Login1_Button-DeleteUser");
                                UTAnalytics.getInstance().getDefaultTracker()
                                    .send(builder.build());

                                deleteAccount(account);
                            }
                        });
                        AliUserLog.e("delete", "loginAccountSelectView", null);
                    }
                },
                mAttachedActivity.getResources().getString(R.string.aliuser_account_remove_cancel),
                null);
        }

        return true;
    }

    /**
     * Runs off the main thread. The entry is removed from the shown list and from storage. Only
     * when the list actually held the entry is the list reloaded from storage and the adapter
     * refresh posted to the main thread.
     */
    final void deleteAccount(final HistoryAccount account) {
        boolean result = loginHistoryList.remove(account);
        SecurityGuardManagerWraper.removeHistoryAccount(account);

        if (result) {
            loginHistoryList = SecurityGuardManagerWraper.getHistoryAccounts();

            MainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    notifyChange(account);
                }
            });
        }
    }

    /**
     * After the adapter gets the new list, updateRecentList resets the arrow and may put a
     * different history account in the field, since the deleted entry may have been the one shown.
     */
    final void notifyChange(final HistoryAccount account) {
        mLoginHistoryAdapter.afterDeleteHistory(loginHistoryList);
        mLoginHistoryAdapter.notifyDataSetChanged();
        updateRecentList();
    }
}
