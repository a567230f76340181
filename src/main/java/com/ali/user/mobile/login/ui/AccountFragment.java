/*
 * Shows a login page for accounts remembered on the device. After the fragment is attached, a
 * background task loads the stored login history. If the history holds accounts, a ViewPager of
 * round avatars with dot indicators lets the user pick one, and only the password (plus a check
 * code when the server asks for one) is typed. The selected page index, mIndex, is shared by the
 * page listener, the forgot-password, help and delete actions, and getLoginParams, which copies
 * that account's identifiers and the typed fields into mLoginParam before LoginBusiness.login
 * runs. Results come back through the LoginResultFilter and check-code callbacks. A detached
 * fragment or an empty history sends the user to UserLoginActivity instead.
 */
package com.ali.user.mobile.login.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.ali.user.mobile.ui.widget.AUButton;
import com.ali.user.mobile.ui.widget.AUCheckCodeGetter;
import com.ali.user.mobile.ui.widget.AUPwdInputBox;
import com.ali.user.mobile.ui.widget.AUResizeLinearLayout;
import com.ali.user.mobile.ui.widget.AUResizeLinearLayout.KeyBordStateListener;
import com.ali.user.mobile.ui.widget.AUTitleBar;
import com.ali.user.mobile.ui.widget.CircleImageView;
import com.ali.user.mobile.ui.widget.ScalePageTransformer;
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
import com.ali.user.mobile.webview.WebViewActivity;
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
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 带有账号信息的登陆页 this page will show the photo for the account (single, multi)
 */

@SuppressLint("NewApi")
public class AccountFragment extends BaseFragment implements OnClickListener, LoginResultFilter,
	AUCheckCodeGetter.CheckCodeGetCallback {

    /**
     * Bound to the main looper, so runnables posted here, such as the delayed scroll in
     * setScrollerHight, run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Root view set in onCreateView; the history task's onPostExecute later looks up
     * page_container and guide_dots inside it.
     */
    View contentView;

    private AUTitleBar mTitleBar;

    private EditTextHasNullChecker mHasNullChecker;

    private EditText mCheckCodeEditText;

    private AUCheckCodeGetter mLoginCheckCodeGetter;

    /**
     * The inner EditText of mPasswordInputBox; getLoginParams reads the password from it and
     * onDestroy detaches its watchers.
     */
    EditText mPassWordEditText;

    AUButton mLoginButton;

    TextView mFindPwdTextView;

    private TextWatcher mPasswordTextWatcher;

    private TextView mSwitchTextView;

    AUResizeLinearLayout mViewContainers;

    private AUPwdInputBox mPasswordInputBox;

    public static final String PAGE_NAME = "P_login";

    /**
     * Parameters for the next login call: built in initParams from the "key_loginParam" argument,
     * possibly replaced by the host activity's copy in onActivityResult, and filled field by field
     * in getLoginParams just before each login.
     */
    private LoginParam mLoginParam;

    /**
     * Created in onAttach, or in onResume if still null, and released and set to null in
     * onDestroy.
     */
    private LoginBusiness mLoginBusiness;

    ViewPager mViewPager;
    HistoryAccountPagerAdapter mPagerAdapter;
    TextView mUserName;
    LinearLayout mDotsLayout;

    /**
     * listAccounts is the same list object as history.accountHistory, so removing an account in
     * mDeleteHandler also shrinks history's list.
     */
    LoginHistory history;
    List<HistoryAccount> listAccounts;
    ImageLoader imageLoader;
    String TAG = "login.AccountFragment";

    /**
     * Vertical scroll offset for mViewContainers; it stays 0 unless setScrollerHight finds the
     * find-password link.
     */
    int scrollerHeight = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	mHasNullChecker = new EditTextHasNullChecker();

	// FLAG_SECURE keeps the window out of screenshots and non-secure displays; it is added only on
	// API 11 and later, and only when an activity is already attached at this point.
	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
	    if (getActivity() != null) {
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
	    }
	}
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
	// The history is read off the UI thread through CoordinatorWrapper; all view work waits for
	// onPostExecute.
	CoordinatorWrapper<Object, Void, LoginHistory> coordinatorWrapper = new CoordinatorWrapper<Object, Void, LoginHistory>();
	coordinatorWrapper.execute(new AsyncTask<Object, Void, LoginHistory>() {

	    @Override
	    protected LoginHistory doInBackground(Object... params) {
		return SecurityGuardManagerWraper.getLoginHistory();
	    }

	    @Override
	    protected void onPostExecute(LoginHistory history) {

		// If the fragment was detached while the history loaded, no views are touched and the
		// plain login page opens instead.
		if (isAdded()) {
		    AccountFragment.this.history = history;

		    if (AccountFragment.this.history != null) {
			listAccounts = AccountFragment.this.history.accountHistory;
			if (listAccounts != null) {
			    // index 不能越界
			    if (AccountFragment.this.history.index < listAccounts.size()
				&& AccountFragment.this.history.index >= 0) {
				mIndex = AccountFragment.this.history.index;
			    }
			}
		    }
		    imageLoader = ImageLoader.getInstance();
		    // initParams and afterViews run only after the history arrives, and afterViews is what
		    // wires the click listeners and may start an automatic login, so mLoginParam and
		    // mIndex are set before any login can start.
		    initParams();
		    TBS.Ext.commitEvent("Page_Login", 2001, "");

		    // The pager, dots and listeners are set up only when mIndex points at a non-null
		    // account in the list.
		    if (listAccounts != null && mIndex < listAccounts.size() && listAccounts.get(mIndex) != null) {
			mUserName.setText(AccountUtil.hideAccount(listAccounts.get(mIndex).userInputName));

			mViewPager.setPageTransformer(true, new ScalePageTransformer());
			// Touches anywhere in page_container are forwarded to the pager, so swipes on the
			// surrounding area also move between avatars.
			contentView.findViewById(R.id.page_container).setOnTouchListener(new OnTouchListener() {

			    @Override
			    public boolean onTouch(View v, MotionEvent event) {
				return mViewPager.dispatchTouchEvent(event);
			    }
			});

			mDotsLayout = (LinearLayout) contentView.findViewById(R.id.guide_dots);

			initPageViewer();
			afterViews();
		    }

		    // A missing history, a null list and an empty list all send the user to the plain
		    // login page.
		    if (AccountFragment.this.history == null || listAccounts == null || listAccounts.size() == 0) {
			gotoLoginActivity();
		    }
		} else {
		    gotoLoginActivity();
		}
	    }
	});

    }

    /**
     * Opens UserLoginActivity and finishes the host so that back does not return here; it does
     * nothing when no activity is attached.
     */
    final void gotoLoginActivity() {
	if (getActivity() != null) {
	    getActivity().startActivity(new Intent(getActivity(), UserLoginActivity.class));
	    getActivity().finish();
	}
    }

    /**
     * 如果定制了忘记密码按钮，y坐标是有望记密码定制决定的
     */
    private void setScrollerHight() {

	// The 100 ms delay lets layout place the find-password link first. Its on-screen y value then
	// becomes the scroll offset, and if the link is absent the container scrolls to 0.
	handler.postDelayed(new Runnable() {

	    @Override
	    public void run() {

		if (mFindPwdTextView != null) {
		    int[] location = new int[2];
		    mFindPwdTextView.getLocationOnScreen(location);
		    scrollerHeight = location[1];
		}

		mViewContainers.scrollTo(0, scrollerHeight);
	    }
	}, 100);

    }

    /**
     * Rebuilds mLoginParam from the JSON in "key_loginParam" and copies the register-related flags
     * onto mLoginBusiness, which must already exist when arguments are present. With no arguments
     * or empty JSON it falls back to a new LoginParam, and isFromAccount is forced true in every
     * case.
     */
    final void initParams() {
	Bundle bundle = getArguments();
	if (bundle != null) {
	    String loginParam = (String) bundle.get("key_loginParam");
	    if (!TextUtils.isEmpty(loginParam)) {
		mLoginParam = JSON.parseObject(loginParam, LoginParam.class);
	    }

	    if (mLoginParam != null) {
		mLoginBusiness.isFromRegist = mLoginParam.isFromRegister;
	    }
	    // registAccount becomes "" when there is no parameter; the login paths later compare it
	    // with the account being logged in to decide whether isFromRegist stays set.
	    mLoginBusiness.registAccount = (mLoginParam == null) ? "" : mLoginParam.loginAccount;
	    mLoginBusiness.utFromRegist = bundle.getBoolean("ut_from_register");
	}

	if (mLoginParam == null) {
	    mLoginParam = new LoginParam();
	}
	mLoginParam.isFromAccount = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	String fragmentName = null;
	// A saved "key_fragment_account" name selects a layout by resource name, otherwise the default
	// account layout is used; either applies only when the base class returned no view.
	if (savedInstanceState != null) {
	    fragmentName = savedInstanceState.getString("key_fragment_account");
	}
	contentView = super.onCreateView(inflater, container, savedInstanceState);
	if (contentView == null) {
	    if (StringUtil.isBlank(fragmentName)) {
		contentView = inflater.inflate(R.layout.taobaouser_account_fragment, container, false);
	    } else {
		contentView = inflater.inflate(ResourceUtil.getLayoutId(fragmentName), container, false);
	    }
	}

	mTitleBar = (AUTitleBar) contentView.findViewById(R.id.titlebar);
	mFindPwdTextView = (TextView) contentView.findViewById(R.id.loginFindPwd);

	mLoginButton = (AUButton) contentView.findViewById(R.id.loginButton);
	mViewContainers = (AUResizeLinearLayout) contentView.findViewById(R.id.viewContainers);

	// While the keyboard shows, the container is pulled up with a negative top padding just large
	// enough to keep the login button, plus a 90 dp margin, above the keyboard.
	mViewContainers.setKeyBordStateListener(new KeyBordStateListener() {

	    @Override
	    public void onStateChange(int state, int keyBorderHeight) {

		switch (state) {
		case 0: // keyboard hidden
		    mViewContainers.setPadding(0, 0, 0, 0);
		    break;
		case 1: // keyboard shown
		    if (getActivity() != null) {
			try {
			    int screenHeight = getActivity().getWindowManager().getDefaultDisplay()
					    .getHeight();
			    if (screenHeight > 1000) {// 排除一些分辨率过低的机器
				int[] location = new int[2];
				mLoginButton.getLocationOnScreen(location);
				// Example: screen 1920 px, button top at 1500, density 3, so btnBottomPos is 1920
				// - 1500 - 270 = 150; with an 800 px keyboard the padding is 650 and the content
				// moves up 650 px, while a btnBottomPos above 800 gives no shift.
				int btnBottomPos = screenHeight - location[1]
						- (int) (90 * getResources().getDisplayMetrics().density);
				int paddingBottom = 0;
				if (btnBottomPos <= keyBorderHeight) {
				    paddingBottom = keyBorderHeight - btnBottomPos;
				}
				mViewContainers.setPadding(0, -paddingBottom, 0, 0);
			    }
			} catch (Exception e) {
			}
		    }
		    break;
		default:
		    break;
		}
	    }
	});
	mSwitchTextView = (TextView) contentView.findViewById(R.id.switchLogin);
	mPasswordInputBox = (AUPwdInputBox) contentView.findViewById(R.id.userPasswordInput);

	mPasswordInputBox
		.setPasswordVisibleStateChangeListener(new AUPwdInputBox.PasswordVisibleStateChangeListener() {

		    @Override
		    public void onPasswordVisible(boolean visible) {
			// Only revealing the password is reported; hiding it sends no event.
			if (visible) {
			    UTHitBuilders.UTControlHitBuilder controlHitBuilder = new UTHitBuilders.UTControlHitBuilder(
				    "Page_Login3",
				    "Page_Login3_Button-ShowPwd");
			    UTAnalytics.getInstance().getDefaultTracker().send(controlHitBuilder.build());
			}
		    }
		});

	mPassWordEditText = mPasswordInputBox.getEtContent();

	mLoginCheckCodeGetter = (AUCheckCodeGetter) contentView.findViewById(R.id.checkCodeGetter);
	mCheckCodeEditText = mLoginCheckCodeGetter.getCheckCodeInput().getEtContent();

	mViewPager = (ViewPager) contentView.findViewById(R.id.viewpager);
	mViewPager.setOnLongClickListener(new OnLongClickListener() {

	    @Override
	    public boolean onLongClick(View v) {
		mViewPager.removeView(v);

		return false;
	    }
	});
	mUserName = (TextView) contentView.findViewById(R.id.userLoginName);

	return contentView;
    }

    final void initPageViewer() {
	// Builds a fresh adapter, loads the avatar URLs and rebuilds one dot per account. It then
	// resets mIndex from history.index (or 0 when out of range) and selects that page.
	// mDeleteHandler calls it again after a deletion, so the dots are cleared first and the single
	// page-change listener is replaced, not added.
	mPagerAdapter = new HistoryAccountPagerAdapter(mAttachedActivity);
	mViewPager.setAdapter(mPagerAdapter);
	mViewPager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.title_bar_icon_separate));

	initData();
	mDotsLayout.removeAllViews();
	// initDots reads mIndex to mark the selected dot, and it does so before mIndex is recomputed
	// below.
	initDots(listAccounts.size(), mDotsLayout);
	// 索引的合法性
	if (history != null && history.accountHistory != null && history.index < history.accountHistory.size()
		&& history.index >= 0) {
	    mIndex = history.index;
	} else {
	    mIndex = 0;
	}
	if (mIndex >= 0) {
	    try {
		mUserName.setText(AccountUtil.hideAccount(listAccounts.get(mIndex).userInputName));
		mViewPager.setCurrentItem(mIndex);

		// A non-zero alipayHid switches the password hint to inputAlipayPwdHint; onPageSelected
		// repeats the same choice for each newly selected page.
		if (listAccounts.get(mIndex).alipayHid != 0) {
		    mPassWordEditText.setHint(
			    mAttachedActivity.getResources().getString(R.string.inputAlipayPwdHint));
		} else {
		    mPassWordEditText.setHint(mAttachedActivity.getResources().getString(R.string.inputPwdHint));
		}

	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}

	mViewPager.setOnPageChangeListener(new OnPageChangeListener() {

	    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	    }

	    public void onPageSelected(int position) {
		UTHitBuilders.UTControlHitBuilder controlHitBuilder = new UTHitBuilders.UTControlHitBuilder(
			"Page_Login3",
			"Page_Login3_Button-SelectUser");
		UTAnalytics.getInstance().getDefaultTracker().send(controlHitBuilder.build());

		// Exactly the dot whose index equals the selected position is marked selected; all others
		// are cleared.
		for (int i = 0; i < mDotsLayout.getChildCount(); i++) {
		    if (i == position) {
			mDotsLayout.getChildAt(i).setSelected(true);
		    } else {
			mDotsLayout.getChildAt(i).setSelected(false);
		    }
		}

		mUserName.setText(AccountUtil.hideAccount(listAccounts.get(position).userInputName));

		// getChildAt indexes the pager's current child views; a missing child is only logged.
		if (mViewPager.getChildAt(position) != null) {
		    mViewPager.getChildAt(position).setAlpha(1);
		} else {
		    Log.e(TAG, "getView is null");
		}

		if (listAccounts.get(position).alipayHid != 0) {
		    mPassWordEditText
			    .setHint(mAttachedActivity.getResources().getString(R.string.inputAlipayPwdHint));
		} else {
		    mPassWordEditText.setHint(mAttachedActivity.getResources().getString(R.string.inputPwdHint));
		}

		// Stored so that the forgot-password, help and delete actions and getLoginParams all act
		// on the account now shown.
		mIndex = position;
	    }

	    public void onPageScrollStateChanged(int state) {

	    }
	});

    }

    /**
     * Index into listAccounts of the selected account: taken from history.index when in range,
     * else 0, and updated on every page selection.
     */
    int mIndex = 0;

    /**
     * Adds size dots, selects the one at mIndex if it is in range, and hides the whole row when
     * there are 0 or 1 accounts, since a single page needs no indicator.
     */
    private void initDots(int size, LinearLayout container) {
	for (int i = 0; i < size; i++) {
	    View dot = initDot();
	    container.addView(dot);
	}
	if (mIndex < size && mIndex >= 0) {
	    if (container.getChildAt(mIndex) != null) {
		container.getChildAt(mIndex).setSelected(true);
	    }
	}
	if (size <= 1) {
	    container.setVisibility(View.GONE);
	} else {
	    container.setVisibility(View.VISIBLE);
	}
    }

    private View initDot() {
	return LayoutInflater.from(mAttachedActivity.getApplicationContext()).inflate(R.layout.aliuser_layout_dot, null);
    }

    /**
     * Collects each account's headImg URL in list order, so adapter position i matches
     * listAccounts index i. The offscreen limit equals the account count, which keeps every avatar
     * page alive.
     */
    private void initData() {
	List<String> imageIds = new ArrayList<String>();
	if (listAccounts != null && listAccounts.size() > 0) {
	    for (HistoryAccount historyAccount : listAccounts) {
		imageIds.add(historyAccount.headImg);
	    }
	}
	mViewPager.setOffscreenPageLimit(imageIds.size());
	mPagerAdapter.addAll(imageIds);
    }

    @Override
    protected void afterViews() {
	mSwitchTextView.setOnClickListener(this);

	if (mFindPwdTextView != null) {
	    mFindPwdTextView.setOnClickListener(this);
	}

	mLoginButton.setOnClickListener(this);

	mLoginCheckCodeGetter.setCheckCallback(this);

	mTitleBar.setBackButtonListener(this);

	mTitleBar.setRightButtonListener(this);

	initViewChain();

	// The watcher is created only once and reused if afterViews runs again.
	if (mPasswordTextWatcher == null) {

	    mPasswordTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	    };
	}
	mPassWordEditText.addTextChangedListener(mPasswordTextWatcher);

	// Either the provider's degrade switch or needFindPwd returning false hides the find-password
	// link.
	if (DataProviderFactory.getDataProvider() instanceof TaobaoAppProvider) {
	    if (((TaobaoAppProvider) DataProviderFactory.getDataProvider()).isFindPWDDegrade()) {
		mFindPwdTextView.setVisibility(View.GONE);
	    }
	}

	LoginApprearanceExtensions mAppreanceExtentions = AliUserLogin.mAppreanceExtentions;
	// Each override applies only when present: an empty hint or button text leaves the layout's
	// default in place.
	if (mAppreanceExtentions != null) {
	    if (!mAppreanceExtentions.needFindPwd()) {
		mFindPwdTextView.setVisibility(View.GONE);
	    }
	    if (!TextUtils.isEmpty(mAppreanceExtentions.getPasswordInputHint())) {
		mPasswordInputBox.setHint(mAppreanceExtentions.getPasswordInputHint());
	    }
	    if (!TextUtils.isEmpty(mAppreanceExtentions.getLoginButtonText())) {
		mLoginButton.setText(mAppreanceExtentions.getLoginButtonText());
	    }
	    if (!mAppreanceExtentions.needLoginTitle()) {
		mTitleBar.setVisibility(View.GONE);
	    }
	    if (!mAppreanceExtentions.needHelp()) {
		mTitleBar.setSwitchContainerVisiable(false);
	    }
	}

	super.afterViews();

	// A non-empty token from the arguments starts a login at once, using the selected account and
	// the fields as they are now.
	if (mLoginParam != null && !TextUtils.isEmpty(mLoginParam.token)) {
	    getLoginParams(mLoginParam);
	    // isFromRegist survives only if the account being logged in is the one that was just
	    // registered.
	    if (mLoginBusiness.isFromRegist && !TextUtils.equals(mLoginBusiness.registAccount, mLoginParam.loginAccount)) {
		mLoginBusiness.isFromRegist = false;
	    }

	    mLoginBusiness.login(mLoginParam);
	}

	TBS.Ext.commitEvent("Page_Login", 65178, "load", System.currentTimeMillis());
	// 广播登录页已打开
	LocalBroadcastManager.getInstance(mAttachedActivity.getApplicationContext())
		.sendBroadcast(new Intent("com.ali.user.sdk.login.OPEN"));

    }

    /**
     * Init Views relationship map: input views -> login button
     *
     */
    private void initViewChain() {
	// password
	mHasNullChecker.addNeedEnabledButton(mLoginButton);
	// The login button is handed to the checker, which is also attached as a watcher to both the
	// password and the check code fields.
	mHasNullChecker.addNeedCheckView(mPassWordEditText);
	mPassWordEditText.addTextChangedListener(mHasNullChecker);

	// check code
	mCheckCodeEditText.addTextChangedListener(mHasNullChecker);
	mHasNullChecker.addNeedCheckView(mCheckCodeEditText);
    }

    /**
     * 清除登陆参数
     */
    final void cleanDataHolder() {
	// Parameters that came from registration keep their scene and token; other parameters lose
	// them, along with the "_ap_action" extra.
	if (mLoginParam != null && !mLoginParam.isFromRegister) {
	    mLoginParam.scene = null;
	    mLoginParam.token = null;

	    if (mLoginParam.externParams != null) {
		mLoginParam.externParams.remove("_ap_action");
	    }

	}
    }

    /**
     * 清除登陆参数,并且隐藏验证码
     */
    protected void cleanData() {
	cleanDataHolder();
	resetCheckCode();
    }

    /**
     * 清除验证码参数,并且隐藏验证码
     */
    protected void resetCheckCode() {
	// Requires mLoginParam to be non-null; the check code row is hidden along with its values.
	mLoginParam.checkCodeId = null;
	mLoginParam.checkCode = null;
	mLoginCheckCodeGetter.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Activity activity) {
	super.onAttach(activity);
	// The host must be a BaseFragmentActivity, otherwise this cast throws ClassCastException.
	mAttachedActivity = (BaseFragmentActivity) activity;
	if (mLoginBusiness == null) {
	    mLoginBusiness = new LoginBusiness(mAttachedActivity, AccountFragment.this);
	}
    }

    @Override
    public void onResume() {
	super.onResume();

	// The previous page is closed before Page_Login3 is reported as appearing.
	UTAnalytics.getInstance().getDefaultTracker().pageDisAppear(getActivity());
	UTAnalytics.getInstance().getDefaultTracker().pageAppearDonotSkip(getActivity(), "Page_Login3");

	if (mLoginBusiness == null) {
	    mLoginBusiness = new LoginBusiness(mAttachedActivity, AccountFragment.this);
	}

    }

    @Override
    public void onDestroy() {

	// The watchers are detached before the checker is released and nulled, so the text fields stop
	// calling into it.
	if (mHasNullChecker != null) {
	    mPassWordEditText.removeTextChangedListener(mHasNullChecker);
	    mCheckCodeEditText.removeTextChangedListener(mHasNullChecker);

	    if (mLoginButton != null) {
		mLoginButton.removeTextChangedListener(mHasNullChecker);
	    }

	    if (mPasswordTextWatcher != null) {
		mPassWordEditText.removeTextChangedListener(mPasswordTextWatcher);
		mPasswordTextWatcher = null;
	    }
	    mHasNullChecker.release();
	    mHasNullChecker = null;
	}
	// The visibility listener is cleared before the box reference is dropped.
	if (mPasswordInputBox != null) {
	    mPasswordInputBox.setPasswordVisibleStateChangeListener(null);
	    mPasswordInputBox = null;
	}

	dismissProgress();

	// mLoginBusiness is released last and is null afterwards.
	mLoginBusiness.release();
	mLoginBusiness = null;
	super.onDestroy();
    }

    @Override
    public void onSuccess(MtopMloginServiceLoginResponseData data, boolean reuseAccessToken) {

	// Without a caller registered on AliUserLogin, one is built by reflection from
	// LoginController.getInstance() and its inner TaobaoLoginCaller class, then kept in the static
	// field so later logins reuse it. Any failure is printed and leaves the field null, and then
	// no caller is notified.
	if (AliUserLogin.mLoginCaller == null) {
	    // 通过反射获取login4android的登录回调
	    try {
		Class<?> loginControllerClass = Class
			.forName("com.taobao.login4android.login.LoginController");
		Method method = loginControllerClass.getDeclaredMethod("getInstance");
		Object loginController = ReflectionHelper.invokeMethod(loginControllerClass, method);

		Constructor<?> constructor = Class
			.forName("com.taobao.login4android.login.LoginController$TaobaoLoginCaller")
			.getDeclaredConstructor(loginControllerClass);
		// The inner class constructor takes the outer LoginController as its argument;
		// setAccessible lets the call go through even if the constructor is not public.
		constructor.setAccessible(true);

		AliUserLogin.mLoginCaller = (OnLoginCaller) constructor.newInstance(loginController);
	    } catch (final Throwable e) {
		e.printStackTrace();
	    }
	}

	if (AliUserLogin.mLoginCaller != null) {
	    // Once the caller has filtered the result, a local "com.ali.user.sdk.login.SUCCESS"
	    // broadcast is sent from the application context.
	    AliUserLogin.mLoginCaller.filterLogin(data,
		    new NotifyFinishCaller() {

			@Override
			public void notifyPacelable(Parcelable parcelable) {
			    Intent intent = new Intent("com.ali.user.sdk.login.SUCCESS");
			    LocalBroadcastManager.getInstance(DataProviderFactory.getApplicationContext())
				    .sendBroadcast(intent);
			}
		    });
	}

    }

    @Override
    public void onError(MtopMloginServiceLoginResponseData data) {
    }

    @Override
    public void onCheckCodeRefresh(Drawable checkCodeImgDrawable) {
	// Shows the check code row, with the new image when one is given, and stops its loading
	// animation. It then re-runs the empty-field check and clears any code typed for the previous
	// image.
	if (checkCodeImgDrawable != null) {
	    if (mLoginCheckCodeGetter != null) {
		mLoginCheckCodeGetter.setCheckCodeImg(checkCodeImgDrawable);
	    }
	}

	if (mLoginCheckCodeGetter != null) {
	    mLoginCheckCodeGetter.setVisibility(View.VISIBLE);
	    mLoginCheckCodeGetter.stopAnimation();
	}

	if (mHasNullChecker != null) {
	    mHasNullChecker.validate();
	}

	if (mCheckCodeEditText != null) {
	    mCheckCodeEditText.getText().clear();
	}
    }

    @Override
    public void onResetCheckCode() {
	// Same effect as resetCheckCode: the code values are dropped and the row is hidden.
	mLoginParam.checkCodeId = null;
	mLoginParam.checkCode = null;

	mLoginCheckCodeGetter.setVisibility(View.GONE);
    }

    @Override
    public void onRefresh() {
	// The refresh is reported with the TBS source from mLoginBusiness, then a new check code image
	// is requested.
	TBS.Adv.ctrlClicked("Page_Login", CT.Button, "Button_refreshCode", mLoginBusiness.getTBSFrom());
	mLoginBusiness.reloadCheckCode();
    }

    @Override
    public void onClick(View v) {

	// Dispatches by view id: find password, login, back, switch account and help.
	int viewId = v.getId();
	if (viewId == R.id.loginFindPwd) {
	    UTHitBuilders.UTControlHitBuilder controlHitBuilder = new UTHitBuilders.UTControlHitBuilder("Page_Login3",
		    "Page_Login3_Button-ForgetPwd");
	    UTAnalytics.getInstance().getDefaultTracker().send(controlHitBuilder.build());

	    final HistoryAccount account = listAccounts.get(mIndex);
	    // Accounts with a non-zero alipayHid get only an alert with an agree button, and no
	    // recovery link.
	    if (account.alipayHid != 0) {
		mActivityHelper.alert("",
			mAttachedActivity.getResources().getString(R.string.alimember_alipay_findpwd),
			mAttachedActivity.getResources().getString(R.string.alimember_alert_agree),
			new DialogInterface.OnClickListener() {

			    @Override
			    public void onClick(DialogInterface dialog, int which) {
				mActivityHelper.dismissAlertDialog();
			    }
			}, null, null);
	    } else {
		// 如果token为空直接进入找回密码页
		if (StringUtil.isEmpty(account.tokenKey)) {
		    mLoginBusiness.toForgetPassword(mAttachedActivity);
		} else {
		    // 后台线程获取找回密码信息

		    BackgroundExecutor.execute(new Runnable() {

			@Override
			public void run() {
			    try {
				final MtopFoundPasswordResponseData data = UrlFetchServiceImpl.getInstance()
					.foundPassword(account.userId, account.tokenKey);
				if (data == null) {
				    mActivityHelper.toast(DataProviderFactory.getApplicationContext()
					    .getString(R.string.network_error), Toast.LENGTH_SHORT);
				} else {
				    MainThreadExecutor.execute(new Runnable() {

					@Override
					public void run() {
					    if (isAdded()) {
						// The map keys are the option labels shown to the user, so a tap is
						// resolved back to its URL by label.
						final Map<String, String> map = new HashMap<String, String>();
						final List<String> items = new ArrayList<String>();
						if (!StringUtil.isEmpty(data.mobileLoginUrl)) {
						    String alertMsg = getResources().getString(R.string.find_pwd_phone_hint,
							    AccountUtil.hideAccount(data.secMobile));
						    map.put(alertMsg, data.mobileLoginUrl);
						    items.add(alertMsg);
						}

						if (!StringUtil.isEmpty(data.passwordFindUrl)) {
						    String alertMsg = getResources()
							    .getString(R.string.alimember_alert_findpwd);
						    map.put(alertMsg, data.passwordFindUrl);
						    items.add(alertMsg);
						}

						// With two links, both are offered plus a cancel entry; with one, it opens
						// directly; with none, a network error toast appears. Example: both URLs
						// give options [phone hint, find pwd, cancel].
						if (items.size() > 1) {
						    items.add(getResources().getString(R.string.confirm_cancel));
						    final String[] options = items.toArray(new String[items.size()]);
						    mActivityHelper.alertList(options,
							    new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
								    if (StringUtil.equals(
									    getResources()
										    .getString(R.string.confirm_cancel),
									    options[which])) {
									UTHitBuilders.UTControlHitBuilder controlHitBuilder = new UTHitBuilders.UTControlHitBuilder(
										"Page_Login3",
										"Page_Login3_Button-ForgetPwd-Cancel");
									UTAnalytics.getInstance().getDefaultTracker()
										.send(controlHitBuilder.build());
									mActivityHelper.dismissAlertDialog();
								    } else {
									Intent intent = new Intent(mAttachedActivity,
										WebViewActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.putExtra("UrlKey", map.get(options[which]));
									intent.putExtra("UrlFromAccount", true);
									HistoryAccount historyAccount = listAccounts
										.get(mIndex);
									if (historyAccount != null) {
									    intent.putExtra("UrlLoginId",
										    historyAccount.userInputName);
									}
									// Index 0 is the phone option here, because this branch needs
									// both URLs and the phone entry is always added first; it gets
									// scene "1016", and the reset option gets "1014".
									if (which == 0) {
									    UTHitBuilders.UTControlHitBuilder controlHitBuilder = new UTHitBuilders.UTControlHitBuilder(
										    "Page_Login3",
										    "Page_Login3_Button-LoginByPhone");
									    UTAnalytics.getInstance().getDefaultTracker()
										    .send(controlHitBuilder.build());
									    intent.putExtra("UrlScene", "1016");
									} else {
									    UTHitBuilders.UTControlHitBuilder controlHitBuilder = new UTHitBuilders.UTControlHitBuilder(
										    "Page_Login3",
										    "Page_Login3_Button-ResetPwd");
									    UTAnalytics.getInstance().getDefaultTracker()
										    .send(controlHitBuilder.build());
									    intent.putExtra("UrlScene", "1014");
									}
									mAttachedActivity.startActivity(intent);
								    }
								}
							    }, true);
						} else if (items.size() == 1) {
						    Intent intent = new Intent(mAttachedActivity, WebViewActivity.class);
						    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						    intent.putExtra("UrlKey", map.get(items.get(0)));
						    // The scene follows which of the two URLs exists: "1016" when
						    // mobileLoginUrl is present, else "1014".
						    intent.putExtra("UrlScene", StringUtil.isEmpty(data.mobileLoginUrl) ? "1014" : "1016");
						    intent.putExtra("UrlFromAccount", true);
						    mAttachedActivity.startActivity(intent);
						} else {
						    mActivityHelper.toast(
							    DataProviderFactory.getApplicationContext()
								    .getString(R.string.network_error),
							    Toast.LENGTH_SHORT);
						}
					    }
					}
				    });
				}
			    } catch (RpcException rpc) {
				// Only RpcException is caught here; other exceptions from the fetch are not
				// handled in this runnable.
				SDKExceptionHelper.getInstance().rpcExceptionHandler(rpc);
			    }
			}
		    });
		}
	    }

	} else if (viewId == R.id.loginButton) {

	    // The click time is stored on mLoginBusiness before the login starts.
	    mLoginBusiness.mClickStartTime = System.currentTimeMillis();
	    UTHitBuilders.UTControlHitBuilder controlHitBuilder = new UTHitBuilders.UTControlHitBuilder("Page_Login3",
		    "Page_Login3_Button-Login");
	    UTAnalytics.getInstance().getDefaultTracker().send(controlHitBuilder.build());

	    // The keyboard is closed and any open alert dismissed before the login call shows its
	    // progress.
	    closeInputMethod(mLoginButton);
	    dismissAlertDialog();
	    loginInCurrentEnv();
	} else if (viewId == R.id.title_bar_back_button) {
	    // 上报UT数据
	    TBS.Adv.ctrlClicked("Page_Login3", CT.Button, "Button_back", mLoginBusiness.getTBSFrom());
	    closeInputMethod(mLoginButton);
	    // Only a UserAccountActivity host is asked to finish and notify; other hosts ignore back
	    // here.
	    if (mAttachedActivity != null && mAttachedActivity instanceof UserAccountActivity) {
		((UserAccountActivity) mAttachedActivity).finishCurrentAndNotify();
	    }
	} else if (viewId == R.id.switchLogin) {
	    UTHitBuilders.UTControlHitBuilder controlHitBuilder = new UTHitBuilders.UTControlHitBuilder("Page_Login3",
		    "Page_Login3_Button-ChooseOtherAccountLogin");
	    UTAnalytics.getInstance().getDefaultTracker().send(controlHitBuilder.build());
	    getUserAccountPage(true);
	} else if (viewId == R.id.title_bar_right_button) {
	    UTHitBuilders.UTControlHitBuilder controlHitBuilder = new UTHitBuilders.UTControlHitBuilder("Page_Login3",
		    "Page_Login3_Button-Help");
	    UTAnalytics.getInstance().getDefaultTracker().send(controlHitBuilder.build());
	    // The selected account's userId is encrypted, URL-encoded and added as bizUserId; any
	    // failure leaves the help URL without it.
	    String helpContext = "https://ihelp.taobao.com/pocket/visitorServicePortal.htm?from=n_signin_history";
	    if (listAccounts != null) {
		if (mIndex < listAccounts.size() && listAccounts.get(mIndex) != null) {
		    long userId = listAccounts.get(mIndex).userId;
		    try {
			helpContext += "&bizUserId=" + URLEncoder
				.encode(SecurityGuardManagerWraper.staticSafeEncrypt(String.valueOf(userId)));
		    } catch (Exception e) {
		    }
		}
	    }

	    Intent intent = new Intent(mAttachedActivity, WebViewActivity.class);
	    intent.putExtra("UrlKey", helpContext);
	    startActivity(intent);
	}
    }

    /**
     * Opens UserLoginActivity with an empty LoginParam; CLEAR_TOP with SINGLE_TOP reuses an
     * instance already in the back stack instead of stacking a new one. notifyChange travels as
     * "from_account_page": true from the switch link, false after the last account is deleted.
     */
    final void getUserAccountPage(boolean notifyChange) {

	// 跳转至LoginActvity
	Intent intent = new Intent(mAttachedActivity, UserLoginActivity.class);
	intent.putExtra("key_loginParam", JSON.toJSONString(new LoginParam()));
	intent.putExtra("from_account_page", notifyChange);
	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	startActivity(intent);
    }

    /**
     * rpc login
     */
    protected void loginInCurrentEnv() {
	// Refreshes the parameters from the selected account and fields, then clears isFromRegist if
	// the account differs from the registered one, before logging in.
	getLoginParams(mLoginParam);
	if (mLoginBusiness.isFromRegist && !TextUtils.equals(mLoginBusiness.registAccount, mLoginParam.loginAccount)) {
	    mLoginBusiness.isFromRegist = false;
	}

	mLoginBusiness.login(mLoginParam);

    }

    /**
     * 显示登录进度并从当前选中的账号和输入框中填充登录参数
     */
    protected void getLoginParams(LoginParam param) {

	// Progress is shown first; a failure to show it is ignored so that the parameters are still
	// filled.
	try {
	    showProgress(mAttachedActivity.getResources().getString(R.string.aliuser_login_ing));
	} catch (Exception e) {
	}

	HistoryAccount account = listAccounts.get(mIndex);
	if (account != null) {
	    param.loginAccount = account.userInputName;
	    param.havanaId = account.userId;
	    param.deviceTokenKey = account.tokenKey;
	    param.loginType = account.loginType;
	    // An alipayHid of 0 becomes null, so the parameter carries no value for accounts without
	    // one.
	    param.alipayHid = (account.alipayHid == 0) ? null : account.alipayHid;
	}

	param.loginPassword = mPassWordEditText.getText().toString();
	// Concatenating with "" turns the Editable into its text, giving "" for an empty field.
	param.checkCode = mCheckCodeEditText.getText() + "";
	param.tid = DataProviderFactory.getDataProvider().getTID();
	// isFromAccount is set again here, so parameters taken from the host activity are marked too.
	param.isFromAccount = true;

    }

    /**
     * Init page views for taobao component
     */
    @Override
    protected void initPageViews() {
	// Registers the page under PAGE_NAME first, then each control below under the same page name.
	SecurityGuardManagerWraper.initPage(PAGE_NAME);

	// 点击用户名称文本框
	SecurityGuardManagerWraper.onControlClick(PAGE_NAME, "l_user");
	// 注册登陆按钮的 焦点改变(设置 fouce时体控件id 和 out时候体控件id)
	SecurityGuardManagerWraper.onFocusChange(mLoginButton, PAGE_NAME, "l_login");
	// 控件点击(如验证码按钮 登录按钮 登录提示框 等)
	SecurityGuardManagerWraper.onControlClick(PAGE_NAME, "l_login");
	// 为输入密码的文本框进行安全注册
	SecurityGuardManagerWraper.onKeyPwdDown(mPassWordEditText, PAGE_NAME, "l_pwd");
	// 点击屏幕空白处
	SecurityGuardManagerWraper.onTouchScreen(mViewContainers, PAGE_NAME, "l_container");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

	// Only request 0x101 with result 258, 259 or a cancel is handled here; every result, except
	// the quit or cancel case that returns early, also reaches the base class.
	if (requestCode == 0x101
		&& (resultCode == 258 || resultCode == Activity.RESULT_CANCELED || resultCode == 259)) {
	    // A "quit" action or a cancel drops the scene, token and check code, and empties the
	    // password field.
	    if ((data != null && "quit".equals(data.getStringExtra("action")))
		    || resultCode == Activity.RESULT_CANCELED) {
		// cancel h5 activity
		cleanData();
		mPassWordEditText.setText("");
		return;
	    } else if ((data != null && resultCode == 259)) {
		String querystring = data.getStringExtra("aliusersdk_h5querystring");
		// The host's parameters replace mLoginParam when it has some; otherwise the query string
		// is set on the fragment's own parameters.
		if (mAttachedActivity != null
			&& ((UserAccountActivity) mAttachedActivity).getLoginParam() != null) {
		    mLoginParam = ((UserAccountActivity) mAttachedActivity).getLoginParam();
		}
		mLoginParam.h5QueryString = querystring;
		loginInCurrentEnv();

	    } else if (null != mLoginParam && null != mLoginParam.externParams
		    && "continueLogin".equals(mLoginParam.externParams.get("_ap_action"))) {
		// A result without data continues with no query string.
		mLoginParam.h5QueryString = data == null ? null : data.getStringExtra("aliusersdk_h5querystring");
		loginInCurrentEnv();
	    } else {
		if (mAttachedActivity != null && (mAttachedActivity instanceof UserAccountActivity)
			&& ((UserAccountActivity) mAttachedActivity).getLoginParam() != null) {
		    mLoginParam = ((UserAccountActivity) mAttachedActivity).getLoginParam();
		    mLoginParam.h5QueryString = data == null ? null : data.getStringExtra("aliusersdk_h5querystring");
		    loginInCurrentEnv();
		}
	    }
	}
	super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPwdError() {
	// A wrong password clears the box so the next attempt starts empty.
	if (mPasswordInputBox != null) {
	    mPasswordInputBox.setText("");
	}
    }

    /**
     * Loads the avatar for one pager position: first the memory cache, keyed by the MD5 of the
     * URL, then the file cache, then the network. A non-null bitmap is applied to the view on the
     * UI thread.
     */
    class LoadImageTask extends AsyncTask<Integer, Void, Bitmap> {
	private ImageView mImageView;
	private String mImageUrl;

	public LoadImageTask(ImageView imageView) {
	    super();
	    this.mImageView = imageView;
	}

	@Override
	protected Bitmap doInBackground(Integer... params) {
	    // params[0] is the adapter position; a position outside the list yields null, and the
	    // placeholder stays.
	    if (listAccounts != null && listAccounts.size() > params[0]) {
		mImageUrl = listAccounts.get(params[0]).headImg;
		if (imageLoader == null) {
		    imageLoader = ImageLoader.getInstance();
		}
		Bitmap bitmap = imageLoader.getBitmapFromMemoryCache(MD5.getMD5(mImageUrl));
		if (bitmap == null) {
		    bitmap = loadImage(mImageUrl);
		}

		return bitmap;
	    } else {
		return null;
	    }
	}

	@Override
	protected void onPostExecute(Bitmap result) {
	    if (result != null) {
		if (mImageView != null) {
		    mImageView.setImageBitmap(result);
		}
	    }
	}

	/**
	 * Downloads only when no cached file exists, then decodes the file with the 160 argument and
	 * puts the bitmap in the memory cache, so the next getView finds it there.
	 */
	private Bitmap loadImage(String imageUrl) {
	    File file = new File(getImagePath(imageUrl));
	    if (!file.exists()) {
		downloadImage(imageUrl);
	    }
	    Bitmap bitmap = null;
	    if (imageUrl != null) {
		bitmap = ImageLoader.decodeSampledBitmapFromResource(file.getPath(), 160);
		if (bitmap != null) {
		    imageLoader.addBitmapToMemoryCache(MD5.getMD5(imageUrl), bitmap);
		    return bitmap;
		}
	    }
	    return null;

	}

	private void downloadImage(String imageUrl) {
	    HttpURLConnection connection = null;
	    BufferedInputStream bis = null;
	    BufferedOutputStream bos = null;
	    File imageFile = null;
	    // The storage state is only logged; files go to the internal cache dir either way.
	    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
		Log.e(TAG, "monted sdcard");
	    } else {
		Log.e(TAG, "has no sdcard");
	    }
	    try {
		URL url = new URL(imageUrl);
		connection = (HttpURLConnection) url.openConnection();
		// Connect timeout 5 s, read timeout 15 s.
		connection.setConnectTimeout(5 * 1000);
		connection.setReadTimeout(15 * 1000);
		connection.setDoInput(true);
		connection.setDoOutput(false);
		bis = new BufferedInputStream(connection.getInputStream());
		imageFile = new File(getImagePath(imageUrl));
		FileOutputStream fos = new FileOutputStream(imageFile);
		bos = new BufferedOutputStream(fos);
		// Copies in 1024-byte chunks, flushing after each write.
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
	    // When a file was opened, it is decoded and cached here as well; loadImage then decodes
	    // the same path again.
	    if (imageFile != null) {
		Bitmap bitmap = ImageLoader.decodeSampledBitmapFromResource(imageFile.getPath(), 160);
		if (bitmap != null) {
		    imageLoader.addBitmapToMemoryCache(MD5.getMD5(imageUrl), bitmap);
		}
	    }
	}

	/**
	 * Creates <cacheDir>/HeadImages/ if needed and names each file by the MD5 of its URL, so one
	 * URL always maps to the same file.
	 */
	private String getImagePath(String imageUrl) {
	    String imagePath = DataProviderFactory.getApplicationContext().getCacheDir().getPath() + "/HeadImages/";
	    File file = new File(imagePath);
	    if (!file.exists()) {
		file.mkdirs();
	    }
	    return imagePath + MD5.getMD5(imageUrl);
	}

    }

    /**
     * Holds avatar URLs by position; each page is a CircleImageView created on first use and
     * passed back as convertView when recycled.
     */
    public class HistoryAccountPagerAdapter extends RecyclingPagerAdapter {

	private final Context mContext;

	private final List<String> mList = new ArrayList<String>();

	public HistoryAccountPagerAdapter(Context context) {
	    mContext = context;
	}

	/**
	 * Replaces the whole list, not appends, then tells the pager the data changed.
	 */
	public void addAll(List<String> datas) {
	    mList.clear();
	    mList.addAll(datas);
	    notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup container) {
	    CircleImageView accountImageView;
	    // A new view shows the cached bitmap, or shows the placeholder and starts a LoadImageTask
	    // for its position; a recycled view is returned with whatever image it already shows.
	    if (convertView == null) {
		accountImageView = new CircleImageView(mContext);
		accountImageView.setTag(position);
		Bitmap bitmap = ImageLoader.getInstance().getBitmapFromMemoryCache(MD5.getMD5(mList.get(position)));
		if (bitmap != null) {
		    accountImageView.setImageBitmap(bitmap);
		} else {
		    LoadImageTask loadImageTask = new LoadImageTask(accountImageView);
		    CoordinatorWrapper<Integer, Void, Bitmap> coordinatorWrapper = new CoordinatorWrapper<Integer, Void, Bitmap>();
		    coordinatorWrapper.execute(loadImageTask, position);
		    accountImageView.setImageResource(R.drawable.aliuser_place_holder);

		}
	    } else {
		accountImageView = (CircleImageView) convertView;
	    }
	    // 隐藏功能: 长按删除账号
	    accountImageView.setOnLongClickListener(new OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
		    // A long press does not delete directly; it posts message 0 so mDeleteHandler can ask for
		    // confirmation first.
		    mDeleteHandler.sendEmptyMessage(0);
		    return false;
		}
	    });
	    // The description formats the account's userInputName into aliuser_avatar_hint; any
	    // failure leaves it unset.
	    try {
		accountImageView.setContentDescription(
			String.format(AccountFragment.this.getString(R.string.aliuser_avatar_hint),
				listAccounts.get(position).userInputName));
	    } catch (Exception e) {
	    }
	    return accountImageView;
	}

	@Override
	public int getCount() {
	    // One page per URL, which matches listAccounts because initData builds the list from it.
	    return mList.size();
	}

    }

    /**
     * Built with the no-argument constructor, so it binds to the looper of the thread that creates
     * the fragment. Message 0 from a long press opens a confirmation dialog, but only on API 11
     * and later and while the activity is not finishing.
     */
    Handler mDeleteHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		if (getActivity() != null && !getActivity().isFinishing()) {
		    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    builder.setTitle(getResources().getString(R.string.title_notice));
		    builder.setPositiveButton(getResources().getString(R.string.confirm),
			    new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				    UTHitBuilders.UTControlHitBuilder controlHitBuilder = new UTHitBuilders.UTControlHitBuilder(
					    "Page_Login3",
					    "Page_Login3_Button-DeleteUser");
				    UTAnalytics.getInstance().getDefaultTracker().send(controlHitBuilder.build());

				    // The current pager item is deleted: removed from listAccounts (and so from
				    // history's list), passed to SecurityGuardManagerWraper.removeHistoryAccount,
				    // and its dot removed.
				    int index = mViewPager.getCurrentItem();
				    if (listAccounts.size() > 0) {
					HistoryAccount historyAccount = listAccounts.remove(index);
					SecurityGuardManagerWraper.removeHistoryAccount(historyAccount);
					mDotsLayout.removeViewAt(index);
					if (listAccounts.size() > 0) {
					    // The adapter is detached and dropped so initPageViewer starts fresh;
					    // deleting page 1 of 3, for example, leaves accounts 0 and 2 as a two-page
					    // pager at indexes 0 and 1.
					    mViewPager.setAdapter(null);
					    mPagerAdapter = null;
					    initPageViewer();
					} else {
					    // With no accounts left, the host finishes and the plain login page opens
					    // with "from_account_page" false.
					    mAttachedActivity.finish();
					    getUserAccountPage(false);
					}
				    } else {
					mAttachedActivity.finish();
					getUserAccountPage(false);
				    }
				}
			    });
		    builder.setNegativeButton(getResources().getString(R.string.btncancel), null);
		    builder.setMessage(getResources().getString(R.string.delete_user_account));
		    builder.show();
		}
	    }
	}
    };
}
