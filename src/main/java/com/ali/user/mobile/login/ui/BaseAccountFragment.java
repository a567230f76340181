/*
 * Remembered-account login screen. It loads saved accounts from SecurityGuardManagerWraper, shows
 * their avatars in a ViewPager with one dot per account, and logs the selected account in with the
 * typed password and, when needed, a check code. listAccounts, mIndex and mLoginParam are shared
 * state: page changes move mIndex, getLoginParams copies listAccounts.get(mIndex) and the inputs
 * into mLoginParam, and LoginBusiness.login sends it. LoginBusiness receives this fragment as its
 * LoginResultFilter, so outcomes return through onSuccess, onCheckCodeRefresh and
 * onResetCheckCode. Order matters: onAttach creates LoginBusiness before onCreate's initParams
 * uses it, and afterViews wires the views and may log in at once when the arguments carry a token.
 */
package com.ali.user.mobile.login.ui;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ali.user.mobile.app.dataprovider.DataProviderFactory;
import com.ali.user.mobile.app.login.dataprovider.TaobaoAppProvider;
import com.ali.user.mobile.base.BaseFragment;
import com.ali.user.mobile.base.BaseFragmentActivity;
import com.ali.user.mobile.common.api.AliUserLogin;
import com.ali.user.mobile.common.api.LoginApprearanceExtensions;
import com.ali.user.mobile.coordinator.CoordinatorWrapper;
import com.ali.user.mobile.login.LoginType;
import com.ali.user.mobile.login.NotifyFinishCaller;
import com.ali.user.mobile.login.OnLoginCaller;
import com.ali.user.mobile.login.biz.LoginBusiness;
import com.ali.user.mobile.login.data.SecurityGuardManagerWraper;
import com.ali.user.mobile.login.filter.LoginResultFilter;
import com.ali.user.mobile.login.param.LoginParam;
import com.ali.user.mobile.rpc.HistoryAccount;
import com.ali.user.mobile.rpc.LoginHistory;
import com.ali.user.mobile.rpc.exception.RpcException;
import com.ali.user.mobile.rpc.h5.MtopFoundPasswordResponseData;
import com.ali.user.mobile.rpc.login.model.MtopMloginServiceLoginResponseData;
import com.ali.user.mobile.security.ui.R;
import com.ali.user.mobile.ui.widget.CircleImageView;
import com.ali.user.mobile.ui.widget.adapter.RecyclingPagerAdapter;
import com.ali.user.mobile.ui.widget.validator.EditTextHasNullChecker;
import com.ali.user.mobile.url.service.impl.UrlFetchServiceImpl;
import com.ali.user.mobile.utils.AccountUtil;
import com.ali.user.mobile.utils.BackgroundExecutor;
import com.ali.user.mobile.utils.ImageLoader;
import com.ali.user.mobile.utils.MD5;
import com.ali.user.mobile.utils.MainThreadExecutor;
import com.ali.user.mobile.utils.ReflectionHelper;
import com.ali.user.mobile.utils.ResourceUtil;
import com.ali.user.mobile.utils.SDKExceptionHelper;
import com.ali.user.mobile.utils.StringUtil;
import com.alibaba.fastjson.JSON;
import com.taobao.statistic.CT;
import com.taobao.statistic.TBS;
import com.ut.mini.UTAnalytics;
import com.ut.mini.UTHitBuilders;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens to its own button clicks and acts as the LoginResultFilter that LoginBusiness reports
 * results to; subclasses only add getLoginType.
 */
abstract public class BaseAccountFragment extends BaseFragment implements
        View.OnClickListener, LoginResultFilter {
    /**
     * fragment name
     */
    public static final String PAGE_NAME = "P_login";
    private static final String TAG = "login.BaseAccountFragment";
    protected FragmentManager mFragmentManager;

    protected EditText mPassWordEditText;
    protected Button mLoginButton;
    protected TextView mUserName, mFindPwdTextView, mSwitchTextView;
    protected EditText mCheckCodeInput;
    protected ImageView mCheckCodeImage;
    protected View mCheckCodeRefresh;
    /**
     * Saved accounts in pager order: index i is pager page i, dot i and adapter avatar i, so
     * removing an account must also remove its dot, as DeleteAccountDialogListener does.
     */
    protected List<HistoryAccount> listAccounts;
    protected ViewPager mViewPager;
    protected LinearLayout mDotsLayout;
    protected HistoryAccountPagerAdapter mPagerAdapter;
    protected EditTextHasNullChecker mHasNullChecker;
    protected LoginBusiness mLoginBusiness;
    /**
     * Request reused for every attempt; it is replaced by the parsed arguments in initParams or by
     * the activity's param after the H5 step, and cleanDataHolder strips its one-time fields.
     */
    protected LoginParam mLoginParam = new LoginParam();

    /**
     * Selected position in listAccounts and the pager; getLoginParams reads the account at this
     * index, so it must stay in range.
     */
    protected int mIndex = 0;
    // Set when find-password is degraded or switched off, so no page shows it again.
    private boolean mFindPwdHidden;
    /**
     * History read once in onCreate; initPageViewer rereads its index every time the pager is
     * rebuilt.
     */
    private LoginHistory history;
    protected ImageLoader imageLoader;

    // 长按头像后弹出删除历史账号的对话框
    Handler mDeleteHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // arg1 is the pager position of the long-pressed avatar; the size check ignores a
            // position that no longer exists after accounts were deleted.
            int position = msg.arg1;
            if (position < listAccounts.size()) {
                final HistoryAccount account = listAccounts.get(position);
                // The dialog has one delete button; DeleteAccountDialogListener then acts on the
                // pager's current item.
                mActivityHelper.alert(
                        mAttachedActivity.getString(R.string.login_dialog_delete) + account.userInputName,
                        new String[]{mAttachedActivity.getString(R.string.login_button_delete)}, null,
                        new DeleteAccountDialogListener(BaseAccountFragment.this));
                // Tapping outside the dialog dismisses it without deleting anything.
                mActivityHelper.getAlertDialog().setCanceledOnTouchOutside(true);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHasNullChecker = new EditTextHasNullChecker();
        // 不允许截屏
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            if (getActivity() != null) {
                getActivity().getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_SECURE);
            }
        }

        history = SecurityGuardManagerWraper.getLoginHistory();
        if (history != null) {
            // The stored history list is tried first; when it is null or empty the separate
            // history-account store is used instead.
            listAccounts = history.accountHistory;
            if (listAccounts == null || listAccounts.size() == 0) {
                listAccounts = SecurityGuardManagerWraper.getHistoryAccounts();
            }

            // The stored index is kept only when it lies inside the list; for example, index 3
            // with 2 accounts leaves mIndex at 0.
            if (listAccounts != null && history.index < listAccounts.size()
                    && history.index >= 0) {
                mIndex = history.index;
            }
        }

        imageLoader = ImageLoader.getInstance();
        // initParams writes to mLoginBusiness, which is already set because onAttach runs before
        // onCreate.
        initParams();

        TBS.Ext.commitEvent("Page_Login", 2001, "");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no history or no saved accounts this screen has nothing to show, so it opens
        // UserLoginActivity and finishes its own activity.
        if (history == null || listAccounts == null
                || listAccounts.size() == 0) {
            if (getActivity() != null) {
                getActivity().startActivity(new Intent(getActivity(), UserLoginActivity.class));
                getActivity().finish();
            }
        }
    }

    @Override
    protected void afterViews() {
        // initAccount returns early on an empty list, so the pager is only built when accounts
        // exist.
        initAccount();
        if (mSwitchTextView != null) {
            mSwitchTextView.setOnClickListener(this);
        }
        if (mFindPwdTextView != null) {
            mFindPwdTextView.setOnClickListener(this);
        }
        mLoginButton.setOnClickListener(this);
        initViewChain();

        if (DataProviderFactory.getDataProvider() instanceof TaobaoAppProvider) {                                                 // 降级时屏蔽找回密码
            if (((TaobaoAppProvider) DataProviderFactory.getDataProvider()).isFindPWDDegrade()) {
                mFindPwdHidden = true;
                mFindPwdTextView.setVisibility(View.GONE);
            }
        }

        // Host appearance settings can hide find-password and replace the hint and button text;
        // empty strings keep the defaults. Because this runs after initAccount, a custom hint
        // replaces the per-account hint until the user swipes to another page.
        LoginApprearanceExtensions mAppreanceExtentions = AliUserLogin.mAppreanceExtentions;
        if (mAppreanceExtentions != null) {
            if (!mAppreanceExtentions.needFindPwd()) {
                mFindPwdHidden = true;
                mFindPwdTextView.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(mAppreanceExtentions.getPasswordInputHint())) {
                mPassWordEditText
                        .setHint(mAppreanceExtentions.getPasswordInputHint());
            }

            if (!TextUtils.isEmpty(mAppreanceExtentions.getLoginButtonText())) {
                mLoginButton.setText(mAppreanceExtentions.getLoginButtonText());
            }
        }

        super.afterViews();

        // With no token the user has to type a password, so the keyboard opens on it; with a token
        // the selected account is logged in at once.
        if (mLoginParam != null) {
            if (TextUtils.isEmpty(mLoginParam.token)) {
                showInputMethodPannel(mPassWordEditText);
            } else {
                getLoginParams(mLoginParam);
                // The register flag survives only when the registered account is the one logging
                // in; registering "a" and then logging in as "b" clears it.
                if (mLoginBusiness.isFromRegist && !TextUtils.equals(mLoginBusiness.registAccount, mLoginParam.loginAccount)) {
                    mLoginBusiness.isFromRegist = false;
                }
                mLoginBusiness.login(mLoginParam);
            }
        }
        /*登陆页面渲染完成*/
        TBS.Ext.commitEvent("Page_Login", 65178, "load", System.currentTimeMillis());

        // Local listeners in the app are told that this login page is now open.
        LocalBroadcastManager.getInstance(mAttachedActivity.getApplicationContext()).sendBroadcast(
                new Intent("com.ali.user.sdk.login.OPEN"));
    }

    /**
     * Fills para from the selected account and the two inputs and shows the progress dialog;
     * callers then pass para to LoginBusiness.login. mIndex must be a valid index into
     * listAccounts.
     */
    protected void getLoginParams(LoginParam para) {
        showProgress(mAttachedActivity.getResources().getString(R.string.aliuser_login_ing));
        HistoryAccount account = listAccounts.get(mIndex);
        if (account != null) {
            para.loginAccount = account.userInputName;
            para.havanaId = account.userId;
            para.deviceTokenKey = account.tokenKey;
            para.loginType = account.loginType;
            // A zero alipayHid means the account has no Alipay id, so null is sent instead of 0.
            para.alipayHid = account.alipayHid == 0 ? null : account.alipayHid;
        }
        para.loginPassword = mPassWordEditText.getText().toString();
        // Concatenating with an empty string turns the Editable into a String; an empty field
        // gives "", never null.
        para.checkCode = mCheckCodeInput.getText() + "";
        para.tid = DataProviderFactory.getDataProvider().getTID();
        para.isFromAccount = true;
    }

    /**
     * Hooks the password and check-code fields to mHasNullChecker, which re-evaluates the login
     * button's enabled state whenever their text changes.
     */
    private void initViewChain() {
        mHasNullChecker.addNeedEnabledButton(mLoginButton);
        mHasNullChecker.addNeedCheckView(mPassWordEditText);
        mPassWordEditText.addTextChangedListener(mHasNullChecker);
        mCheckCodeInput.addTextChangedListener(mHasNullChecker);
        mHasNullChecker.addNeedCheckView(mCheckCodeInput);
    }

    private void cleanDataHolder() {
        // A param that came from registration keeps its scene and token; otherwise the token, the
        // scene and the _ap_action flag are removed so a retry does not reuse them.
        if (mLoginParam != null && !mLoginParam.isFromRegister) {
            mLoginParam.scene = null;
            mLoginParam.token = null;
            if (mLoginParam.externParams != null) {
                mLoginParam.externParams.remove("_ap_action");
            }
        }
    }

    /**
     * Used when the H5 step is quit or cancelled, returning the page to a plain password login.
     */
    protected void cleanData() {
        cleanDataHolder();
        resetCheckCode();
    }

    // 重置验证码
    protected void resetCheckCode() {
        // Both the id and the value are cleared so the next request sends no check code, and the
        // three check-code views are hidden.
        mLoginParam.checkCodeId = null;
        mLoginParam.checkCode = null;
        mCheckCodeInput.setVisibility(View.GONE);
        mCheckCodeImage.setVisibility(View.GONE);
        mCheckCodeRefresh.setVisibility(View.GONE);

    }

    private void initAccount() {
        // With no accounts nothing is built: onActivityCreated then redirects to plain login.
        if (listAccounts == null || listAccounts.isEmpty()) {
            return;
        }
        if (listAccounts.get(mIndex) != null) {
            mUserName.setText(AccountUtil.hideAccount(listAccounts.get(mIndex).userInputName));
        }
        initPageViewer();
    }

    /**
     * Builds, or after a deletion rebuilds, the avatar pager and dots from listAccounts, then
     * selects the stored page and sets the name, hint and find-password link for that account.
     * listAccounts must not be empty.
     */
    public void initPageViewer() {
        mPagerAdapter = new HistoryAccountPagerAdapter(mAttachedActivity);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setPageMargin(getResources()
                .getDimensionPixelOffset(R.dimen.title_bar_icon_separate));

        initData();
        // Old dots are removed first so a rebuild does not add a second set.
        mDotsLayout.removeAllViews();

        initDots(listAccounts.size(), mDotsLayout);

        // 重新读取一遍index
        if (history != null && history.accountHistory != null
                && history.index < history.accountHistory.size()
                && history.index >= 0) {
            // The index is checked against history.accountHistory, not listAccounts; when accounts
            // came from the fallback store that list may be null or empty, and mIndex becomes 0.
            mIndex = history.index;
        } else {
            mIndex = 0;
        }

        if (mIndex >= 0) {
            mViewPager.setCurrentItem(mIndex);
            mUserName.setText(AccountUtil.hideAccount(listAccounts.get(mIndex).userInputName));
            // A nonzero alipayHid marks an Alipay account, which gets the Alipay password hint and
            // never shows find-password; other accounts show it unless mFindPwdHidden is set.
            if (listAccounts.get(mIndex).alipayHid != 0) {
                mPassWordEditText.setHint(mAttachedActivity.getResources()
                        .getString(R.string.inputAlipayPwdHint));
                mFindPwdTextView.setVisibility(View.GONE);
            } else {
                mPassWordEditText.setHint(mAttachedActivity.getResources()
                        .getString(R.string.inputPwdHint));
                mFindPwdTextView.setVisibility(mFindPwdHidden ? View.GONE : View.VISIBLE);
            }

        }

        // On a swipe this moves the selected dot, updates the name, hint and find-password link,
        // and stores the position in mIndex for getLoginParams.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                UTHitBuilders.UTControlHitBuilder controlHitBuilder =
                        new UTHitBuilders.UTControlHitBuilder("Page_Login3", "Page_Login3-Button-SelectUser");
                UTAnalytics.getInstance().getDefaultTracker().send(controlHitBuilder.build());

                for (int i = 0; i < mDotsLayout.getChildCount(); i++) {
                    if (i == position) {
                        mDotsLayout.getChildAt(i).setSelected(true);
                    } else {
                        mDotsLayout.getChildAt(i).setSelected(false);
                    }
                }

                mUserName.setText(AccountUtil.hideAccount(listAccounts.get(position).userInputName));
                if (listAccounts.get(position).alipayHid != 0) {
                    mPassWordEditText.setHint(mAttachedActivity.getResources()
                            .getString(R.string.inputAlipayPwdHint));
                    mFindPwdTextView.setVisibility(View.GONE);
                } else {
                    mPassWordEditText.setHint(mAttachedActivity.getResources()
                            .getString(R.string.inputPwdHint));
                    mFindPwdTextView.setVisibility(mFindPwdHidden ? View.GONE : View.VISIBLE);
                }
                mIndex = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int status) {

            }
        });

    }
    /**
     * Adds one dot per account and marks the one at mIndex, which at this point still holds the
     * value from before initPageViewer reread it. A count of 1 hides the dots; a count of 3 shows
     * them.
     */
    private void initDots(int count, LinearLayout mDotsLayout) {

        for (int i = 0; i < count; i++) {
            mDotsLayout.addView(initDot());
        }
        if (mIndex < count && mIndex >= 0 && mDotsLayout.getChildAt(mIndex) != null) {
            mDotsLayout.getChildAt(mIndex).setSelected(true);
        }
        if (count <= 1) {
            mDotsLayout.setVisibility(View.GONE);
        } else {
            mDotsLayout.setVisibility(View.VISIBLE);
        }

    }

    private View initDot() {
        return LayoutInflater.from(mAttachedActivity.getApplicationContext()).inflate(
                R.layout.aliuser_layout_dot, null);
    }

    /**
     * Collects avatar URLs in list order so adapter position i matches listAccounts[i]; an
     * offscreen limit equal to the count keeps every avatar page alive.
     */
    private void initData() {
        ArrayList<String> list = new ArrayList<String>();
        for (HistoryAccount account : listAccounts) {
            list.add(account.headImg);
        }
        mViewPager.setOffscreenPageLimit(list.size());
        mPagerAdapter.addAll(list);
    }

    @Override
    public void onSuccess(MtopMloginServiceLoginResponseData data, final boolean isFromRegist) {
        if (AliUserLogin.mLoginCaller == null) { // 外部没有设置则默认为taobaocaller
            // The default caller is built by reflection; any failure is only printed and leaves
            // mLoginCaller null, and then no SUCCESS broadcast is sent.
            try {
                Class<?> loginControllerClass = Class.forName("com.taobao.login4android.login.LoginController");
                Method method = loginControllerClass.getDeclaredMethod("getInstance");
                Object loginController = ReflectionHelper.invokeMethod(loginControllerClass, method);
                Class<?> callerClass = Class
                        .forName("com.taobao.login4android.login.LoginController$TaobaoLoginCaller");
                // The inner caller class takes its enclosing LoginController as constructor
                // argument, so the getInstance result is passed in; setAccessible allows a
                // non-public constructor.
                Constructor<?> constructor = callerClass.getDeclaredConstructor(loginControllerClass);
                constructor.setAccessible(true);
                AliUserLogin.mLoginCaller = (OnLoginCaller) constructor.newInstance(loginController);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        if (AliUserLogin.mLoginCaller != null) {
            // The SUCCESS broadcast is sent from the caller's notify callback rather than here,
            // and it carries whether this login followed registration.
            AliUserLogin.mLoginCaller.filterLogin(data, new NotifyFinishCaller() {
                @Override
                public void notifyPacelable(Parcelable parcelable) {
                    Intent intent = new Intent("com.ali.user.sdk.login.SUCCESS");
                    intent.putExtra("from_register", isFromRegist);
                    LocalBroadcastManager
                            .getInstance(DataProviderFactory.getApplicationContext())
                            .sendBroadcast(intent);
                }
            });
        }
    }

    @Override
    public void onError(MtopMloginServiceLoginResponseData data) {

    }

    protected void setCheckCodeVisible() {
        mCheckCodeInput.setVisibility(View.VISIBLE);
        mCheckCodeImage.setVisibility(View.VISIBLE);
        mCheckCodeRefresh.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCheckCodeRefresh(Drawable drawable) {
        if (drawable != null && mCheckCodeImage != null) {
            mCheckCodeImage.setImageDrawable(drawable);
        }
        if (mCheckCodeImage != null) {
            setCheckCodeVisible();
        }
        if (mHasNullChecker != null) {
            mHasNullChecker.validate();
        }
        if (mCheckCodeInput != null) {
            mCheckCodeInput.getText().clear();
        }
    }

    @Override
    public void onResetCheckCode() {
        resetCheckCode();
    }

    @Override
    protected void initPageViews() {
        // Registers this page and its user, login and password controls with the security wrapper
        // under PAGE_NAME, tagged l_user, l_login and l_pwd.
        SecurityGuardManagerWraper.initPage(PAGE_NAME);
        SecurityGuardManagerWraper.onKeyDown(mUserName, PAGE_NAME, "l_user");
        SecurityGuardManagerWraper.onFocusChange(mUserName, PAGE_NAME, "l_user");
        SecurityGuardManagerWraper.onControlClick(PAGE_NAME, "l_user");

        SecurityGuardManagerWraper.onFocusChange(mLoginButton, PAGE_NAME, "l_login");
        SecurityGuardManagerWraper.onControlClick(PAGE_NAME, "l_login");

        SecurityGuardManagerWraper.onKeyPwdDown(mPassWordEditText, PAGE_NAME, "l_pwd");
    }

    @Override
    public void onClick(View v) {
        // Views are matched by resource name through ResourceUtil; the find-password link here
        // opens the generic forgot-password flow directly.
        if (v.getId() == ResourceUtil.getViewId("registNewUser")) {
            TBS.Adv.ctrlClicked("Page_Login", CT.Button, "Button_Reg", mLoginBusiness.getTBSFrom());
            mLoginBusiness.toRegist(mAttachedActivity, null);
        } else if (v.getId() == ResourceUtil.getViewId("loginFindPwd")) {
            // 找回密码
            TBS.Adv.ctrlClicked("Page_Login", CT.Button, "Button_getPwd", mLoginBusiness
                    .getTBSFrom());
            mLoginBusiness.toForgetPassword(mAttachedActivity);
        } else if (v.getId() == ResourceUtil.getViewId("loginButton")) {
            TBS.Adv.ctrlClicked("Page_Login", CT.Button, "Button_login", mLoginBusiness
                    .getTBSFrom());
            // The click time is stored on LoginBusiness and the login-cost event is started before
            // the request goes out.
            mLoginBusiness.mClickStartTime = System.currentTimeMillis();
            TBS.Ext.commitEventBegin("Event_LoginCost", null);
            closeInputMethod(mLoginButton);
            loginInCurrentEnv();
        }

    }

    /**
     * 找回密码
     */
    protected void findPassword() {
        // The account at mIndex decides the flow: without a token key the generic forgot-password
        // flow opens, with one the server is asked for account-specific options.
        final HistoryAccount account = listAccounts.get(mIndex);
        if (StringUtil.isEmpty(account.tokenKey)) {
            // tokenKey为空，走找回登录密码流程
            mLoginBusiness.toForgetPassword(mAttachedActivity);
        } else {
            // The lookup runs on a background thread; the options dialog is then shown from the
            // main thread.
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        MtopFoundPasswordResponseData responseData = UrlFetchServiceImpl.getInstance().foundPassword(
                                account.userId, account.tokenKey);
                        if (responseData == null) {
                            mActivityHelper.toast(DataProviderFactory.getApplicationContext().getString(R.string.network_error), Toast.LENGTH_SHORT);
                        } else {
                            // urls maps each option label to its URL, and list keeps display
                            // order: phone login first when a mobile URL exists, then password
                            // reset. ForgetPwdDialogListener depends on this order.
                            final Map<String, String> urls = new HashMap<String, String>();
                            final List<String> list = new ArrayList<String>();
                            if (!StringUtil.isEmpty(responseData.mobileLoginUrl)) {
                                String str = getResources().getString(R.string.find_pwd_phone_hint, AccountUtil.hideAccount(responseData.secMobile));
                                urls.put(str, responseData.mobileLoginUrl);
                                list.add(str);
                            }
                            if (!StringUtil.isEmpty(responseData.passwordFindUrl)) {
                                String str = getResources().getString(R.string.alimember_alert_findpwd);
                                urls.put(str, responseData.passwordFindUrl);
                                list.add(str);
                            }

                            MainThreadExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    final String[] items = list.toArray(new String[0]);
                                    UTHitBuilders.UTControlHitBuilder controlHitBuilder =
                                            new UTHitBuilders.UTControlHitBuilder("Page_Login3", "Page_Login3-Button-ForgetPwd");
                                    UTAnalytics.getInstance().getDefaultTracker().send(controlHitBuilder.build());

                                    mActivityHelper.alert(null, items, null,
                                            new ForgetPwdDialogListener(BaseAccountFragment.this, urls, items));
                                }
                            });
                        }
                    } catch (RpcException e) {
                        // RPC failures go to the shared SDK exception handler, and no dialog is
                        // shown.
                        SDKExceptionHelper.getInstance().rpcExceptionHandler(e);
                    }
                }
            });
        }
    }

    /**
     * Same login path as the button but without analytics; it also dismisses any open alert first.
     */
    protected void clickLogin() {
        mLoginBusiness.mClickStartTime = System.currentTimeMillis();
        closeInputMethod(mLoginButton);
        dismissAlertDialog();
        loginInCurrentEnv();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the return from request 257, the H5 step, for results 258, 259 and cancel; any
        // other result only reaches super.
        if (requestCode == 257 && (
                resultCode == 258 ||
                resultCode == BaseFragmentActivity.RESULT_CANCELED ||
                resultCode == 259)) {
            // A quit action or a cancel abandons the attempt: the token, scene and check code are
            // cleared and the password emptied.
            if ((data != null && "quit".equals(data.getStringExtra("action")))
                    || resultCode == BaseFragmentActivity.RESULT_CANCELED) {
                cleanData();
                mPassWordEditText.setText("");
                return;
            }
            // 259 with data: the activity's current param, if present, replaces mLoginParam, then
            // the returned query string is attached and login retried.
            if (data != null
                    && resultCode == 259) {
                String queryString = data
                        .getStringExtra("aliusersdk_h5querystring");
                // The cast requires the host activity to be a UserAccountActivity.
                if (mAttachedActivity != null
                        && ((UserAccountActivity) mAttachedActivity).getLoginParam() != null) {
                    mLoginParam = ((UserAccountActivity) mAttachedActivity).getLoginParam();
                }
                mLoginParam.h5QueryString = queryString;
                loginInCurrentEnv();
                // 继续登录
            } else if (mLoginParam != null && mLoginParam.externParams != null
                    && "continueLogin"
                    .equals(mLoginParam.externParams.get("_ap_action"))) {
                // A result without data continues with no query string.
                mLoginParam.h5QueryString = data == null ? null : data
                        .getStringExtra("aliusersdk_h5querystring");
                loginInCurrentEnv();
            } else if (mAttachedActivity != null
                    && ((UserAccountActivity) mAttachedActivity).getLoginParam() != null) {
                mLoginParam = ((UserAccountActivity) mAttachedActivity).getLoginParam();
                mLoginParam.h5QueryString = data == null ? null : data
                        .getStringExtra("aliusersdk_h5querystring");
                loginInCurrentEnv();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Common send path: fill the param, clear the register flag when the account differs from the
     * registered one, then log in.
     */
    protected void loginInCurrentEnv() {
        getLoginParams(mLoginParam);
        if (mLoginBusiness.isFromRegist && !TextUtils.equals(mLoginBusiness.registAccount, mLoginParam.loginAccount)) {
            mLoginBusiness.isFromRegist = false;
        }

        mLoginBusiness.login(mLoginParam);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored at attach time, before onCreate, so initParams and LoginBusiness have the
        // activity; LoginBusiness is created only if absent, so a re-attach keeps it.
        mAttachedActivity = (BaseFragmentActivity) activity;
        if (mLoginBusiness == null) {
            mLoginBusiness = new LoginBusiness(mAttachedActivity, this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        UTAnalytics.getInstance().getDefaultTracker().pageDisAppear(getActivity());
        UTAnalytics.getInstance().getDefaultTracker().pageAppearDonotSkip(getActivity(), "Page_Login3");
        // Recreates LoginBusiness if it is null when the page resumes.
        if (mLoginBusiness == null) {
            mLoginBusiness = new LoginBusiness(mAttachedActivity, this);
        }
    }

    @Override
    public void onDestroy() {
        // Detaches the checker from both inputs and drops it, dismisses progress, and releases
        // LoginBusiness; mLoginBusiness stays null until onAttach or onResume creates a new one.
        if (mHasNullChecker != null) {
            mPassWordEditText.removeTextChangedListener(mHasNullChecker);
            mCheckCodeInput.removeTextChangedListener(mHasNullChecker);
            if (mHasNullChecker != null) {
                mPassWordEditText.removeTextChangedListener(mHasNullChecker);
                mHasNullChecker = null;
            }
            if (mHasNullChecker != null) {
                mHasNullChecker.release();
            }
            mHasNullChecker = null;
        }
        dismissProgress();
        mLoginBusiness.release();
        mLoginBusiness = null;
        super.onDestroy();
    }

    /**
     * Opens the plain login screen with an empty LoginParam as JSON; CLEAR_TOP with SINGLE_TOP
     * reuses an existing instance instead of stacking a new one.
     */
    protected void getUserAccountPage(){
        Intent intent = new Intent(mAttachedActivity, UserLoginActivity.class);
        intent.putExtra("key_loginParam",
                JSON.toJSONString(new LoginParam()));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * 读取参数
     */
    private void initParams() {
        // The LoginParam arrives as JSON under key_loginParam; an empty value keeps the default
        // param.
        final Bundle arguments = getArguments();
        if (arguments != null) {
            String key = (String) arguments.get("key_loginParam");
            if (!TextUtils.isEmpty(key)) {
                mLoginParam = JSON.parseObject(key, LoginParam.class);
            }
            if (mLoginParam != null) {
                // Copies the register state to LoginBusiness; registAccount is the param's
                // account, or "" when parsing gave null.
                mLoginBusiness.isFromRegist = mLoginParam.isFromRegister;
            }
            mLoginBusiness.registAccount = mLoginParam == null ? "" : mLoginParam.loginAccount;
            mLoginBusiness.utFromRegist = arguments.getBoolean("ut_from_register");
        }

        if (mLoginParam == null) {
            mLoginParam = new LoginParam();
        }
        // Set for every path so that every request from this page is marked as an account login.
        mLoginParam.isFromAccount = true;
    }

    /**
     * True only for a param from registration that still carries its token.
     */
    private boolean isLoginFromRegister() {
        return mLoginParam != null && mLoginParam.isFromRegister
                && !TextUtils.isEmpty(mLoginParam.token);
    }

    /**
     * Avatar pager: each page is a round image taken from the memory cache or loaded by
     * LoadImageTask, and a long press posts that page's position to mDeleteHandler.
     */
    public class HistoryAccountPagerAdapter extends RecyclingPagerAdapter {
        private final List<String> mList = new ArrayList<String>();
        private final Context mContext;

        public HistoryAccountPagerAdapter(Context context) {
            this.mContext = context;
        }

        public void addAll(List<String> list) {
            // Replaces the list instead of appending, so a rebuild shows only the current
            // accounts.
            mList.clear();
            mList.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup container) {
            CircleImageView view;
            // Only a new view looks up the cache under the URL's MD5 or starts a load, showing the
            // placeholder meanwhile; a recycled view keeps its current image.
            if (convertView == null) {
                view = new CircleImageView(mContext);
                view.setTag(position);
                Bitmap bitmap = ImageLoader.getInstance().getBitmapFromMemoryCache(MD5.getMD5(mList.get(position)));
                if (bitmap != null) {
                    view.setImageBitmap(bitmap);
                } else {
                    LoadImageTask loadImageTask = new LoadImageTask(view);
                    CoordinatorWrapper<Integer, Void, Bitmap> coordinatorWrapper =
                            new CoordinatorWrapper<Integer, Void, Bitmap>();
                    coordinatorWrapper.execute(loadImageTask, position);
                    view.setImageResource(R.drawable.aliuser_place_holder);
                }
            } else {
                view = (CircleImageView) convertView;
            }

            // The listener is set on every call so a recycled view reports its current position.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    Message msg = mDeleteHandler.obtainMessage();
                    msg.arg1 = position;
                    mDeleteHandler.sendMessage(msg);
                    return true;
                }
            });
            return view;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

    }

    /**
     * Loads one avatar by position: memory cache first, then a file named by the URL's MD5 under
     * HeadImages, then a download into that file.
     */
    class LoadImageTask extends AsyncTask<Integer, Void, Bitmap> {

        private ImageView imageView;
        private String mImageUrl;

        public LoadImageTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            // 在后台开始下载图片，该方法运行在子线程中
            mImageUrl = listAccounts.get(params[0]).headImg;
            // Falls back to the singleton when the field is null, since the task can read it from
            // a background thread.
            if (imageLoader == null) {
                imageLoader = ImageLoader.getInstance();
            }

            Bitmap bitmap = imageLoader.getBitmapFromMemoryCache(MD5.getMD5(mImageUrl));
            if (bitmap == null) {
                // 如果内存中没有读取到就读取本地文件
                bitmap = loadImage(mImageUrl);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // 在主线程中为控件设置下载得到的图片
            if (bitmap != null && imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
        }

        /**
         * A missing file is downloaded first; the file is then decoded through ImageLoader and
         * cached under the URL's MD5, and a failed decode returns null so the placeholder stays.
         */
        private Bitmap loadImage(String imageUrl) {
            File imageFile = new File(getImagePath(imageUrl));
            if (!imageFile.exists()) {
                downloadImage(imageUrl);
            }
            Bitmap bitmap = null;
            if (imageUrl != null) {
                bitmap = ImageLoader.decodeSampledBitmapFromResource(imageFile.getPath(), 160);
                if (bitmap != null) {
                    imageLoader.addBitmapToMemoryCache(MD5.getMD5(imageUrl), bitmap);
                    return bitmap;
                }
            }
            return null;
        }

        /**
         * 从网络中下载图片并保存到本地
         */
        private void downloadImage(String imageUrl) {
            HttpURLConnection connection = null;
            BufferedInputStream bis = null;
            BufferedOutputStream bos = null;
            File imageFile = null;

            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                Log.e("TAG", "monted sdcard");
            } else {
                Log.e("TAG", "has no sdcard");
            }

            try {
                URL url = new URL(imageUrl);
                connection = (HttpURLConnection) url.openConnection();
                // Gives up after 5 seconds connecting or 15 seconds waiting to read.
                connection.setConnectTimeout(5 * 1000);
                connection.setReadTimeout(15 * 1000);
                connection.setDoInput(true);
                connection.setDoOutput(false);
                bis = new BufferedInputStream(connection.getInputStream());
                imageFile = new File(getImagePath(imageUrl));
                FileOutputStream fos = new FileOutputStream(imageFile);
                bos = new BufferedOutputStream(fos);

                // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                byte[] b = new byte[1024];
                int length;
                while ((length = bis.read(b)) != -1) {
                    bos.write(b, 0, length);
                    bos.flush();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A broken download leaves no file behind, so the next load tries again.
                if (imageFile != null) {
                    imageFile.delete();
                }
            } finally {
                try {
                    if (bis != null) {
                        bis.close();
                    }
                    if (bos != null) {
                        bos.close();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // After a download the file is decoded and the bitmap is put into the memory cache.
            if (imageFile!= null){
                Bitmap bitmap = ImageLoader.decodeSampledBitmapFromResource(imageFile.getPath(),
                        160);
                if (bitmap != null) {
                    imageLoader.addBitmapToMemoryCache(MD5.getMD5(imageUrl), bitmap);
                }
            }

        }

        /**
         * @param imageUrl
         * @return 本地存储的文件地址
         */
        private String getImagePath(String imageUrl) {
            // Creates the HeadImages folder on external storage if needed and names the file by
            // the URL's MD5, so the same URL always maps to the same file.
            String imagePath = Environment.getExternalStorageDirectory().getPath()
                    + "/HeadImages/";
            File file = new File(imagePath);
            if (!file.exists()) {
                file.mkdirs();
            }
            return imagePath + MD5.getMD5(imageUrl);
        }
    }

    /**
     * Each subclass reports which login type it presents.
     */
    abstract public LoginType getLoginType();
}
