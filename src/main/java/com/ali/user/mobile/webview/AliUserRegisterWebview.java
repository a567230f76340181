/*
 * Turns navigation requests from a registration web page into native actions, inside a
 * WebViewActivity subclass. Only bridge URLs, or URLs that carry the registerActive marker, are
 * intercepted. overrideUrlLoading parses the URL query into a Bundle and dispatches on its action
 * value, which _ap_action overrides when present. The actions are: login, email activation, a
 * message dialog, the native register screen, the password-setting screen, or setting a result and
 * finishing. Email activation does its service call in doEmailRegister on a background executor,
 * then hands the response to afterEmailRegister on the main thread. Back presses ask for
 * confirmation unless the nick extra was true.
 */
package com.ali.user.mobile.webview;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.ali.user.mobile.app.dataprovider.DataProviderFactory;
import com.ali.user.mobile.app.init.Debuggable;
import com.ali.user.mobile.log.AliUserLog;
import com.ali.user.mobile.register.service.UserRegisterService;
import com.ali.user.mobile.register.service.impl.UserRegisterServiceImpl;
import com.ali.user.mobile.register.ui.AliUserRegisterActivity;
import com.ali.user.mobile.register.ui.AliUserRegisterSetLoginPassword;
import com.ali.user.mobile.rpc.exception.RpcException;
import com.ali.user.mobile.rpc.register.model.MtopRegisterValidateEmailResponseData;
import com.ali.user.mobile.security.ui.R;
import com.ali.user.mobile.utils.BackgroundExecutor;
import com.ali.user.mobile.utils.BundleUtil;
import com.ali.user.mobile.utils.MainThreadExecutor;
import com.ali.user.mobile.utils.SDKExceptionHelper;
import com.ali.user.mobile.utils.StringUtil;
import com.ali.user.mobile.utils.UTUtil;
import com.alibaba.mtl.appmonitor.a$a;
import com.taobao.statistic.TBS;
import com.uc.webview.export.WebView;

import java.util.Properties;

/**
 * @brief 注册入口
 */
public class AliUserRegisterWebview extends WebViewActivity {
    public static final String TAG_ = "Login.AliUserRegisterWebview";
    protected UserRegisterService mService;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so it already holds true while the parent's onCreate
        // runs.
        isLoginObserver = true;// 设置登陆reciever
        super.onCreate(savedInstanceState);
        // A missing extra defaults to false, which keeps the back confirmation enabled.
        mNick = getIntent().getBooleanExtra("nick", false);
    }

    @Override
    protected void initBackButton() {
        // When nick is false, the title-bar back button opens the exit confirmation; otherwise the
        // button is hidden.
        if (!this.mNick) {
            this.mAPTitleBar.setBackButtonListener(new View.OnClickListener() {
                public void onClick(View v) {
                    exitDialog();
                }
            });
        } else {
            this.mAPTitleBar.setBackButtonVisiable(false);
        }
    }

    /**
     * Matched as a substring anywhere in the URL, so such URLs are intercepted even when the
     * bridge check fails; the same pair also makes the action registerActive.
     */
    private String active_url = "_ap_action=registerActive";

    @SuppressLint("NewApi")
    @Override
    protected boolean overrideUrlLoading(WebView view, final String url) {
        // All other URLs skip straight to the parent's handling at the end.
        if (urlHelper.checkWebviewBridge(url) || url.contains(active_url)) {
            allowReadTitle = true;
            String params = Uri.parse(url).getQuery();
            Bundle extras = BundleUtil.serialBundle(params);
            // A null result is replaced with an empty Bundle, so every lookup below simply yields
            // null.
            if (extras == null) {
                extras = new Bundle();
            }
            String action = extras.getString("action");
            String loginId = extras.getString("loginId");
            String title = extras.getString("title");
            String apAction = extras.getString("_ap_action");
            String msg = extras.getString("msg");
            // _ap_action takes precedence; for example ?action=login&_ap_action=register
            // dispatches to register.
            if(!TextUtils.isEmpty(apAction)){
                action = apAction;
            }
            String setNick = extras.getString("setNick");
            String token = extras.getString("token");
            String from = extras.getString("from");
            String mobileNo = extras.getString("mobileNo");

            if (Debuggable.isDebug()) {
                AliUserLog.d(
                    "login.AliUserRegisterWebview",
                    "registe webview, from=" + from + ", loginId=" + loginId);
            }
            // Any non-empty action returns true below, recognised or not, so the WebView never
            // loads that URL itself.
            if (!TextUtils.isEmpty(action)) {
            	// For login, the sixth goLogin argument is false only when from equals
            	// Reg_JoinFailed.
            	if("login".equals(action)){
            		// [taobao] 有淘宝账号，直接跳转到登录界面
            		goLogin(loginId, null, "taobao", false, null, !"Reg_JoinFailed".equals(from), false, false);
            	} else if ("registerActive".equals(action)) {
	                // Activation runs on a background executor with the full URL; doEmailRegister
	                // posts its result back to the main thread.
	                BackgroundExecutor.execute(new Runnable() {
	                    @Override
	                    public void run() {
	                        doEmailRegister(url);
	                    }
	                });
	            } else if ("openDialog".equals(action)) {
	                openDialog(msg);
	            } else if ("register".equals(action)) {
	                goRegister();
	            } else if ("continueRegister".equals(action)) {// 完善注册信息
	                // The mobile number comes from the URL, while the token passed on is the
	                // inherited mToken field.
	                goSetPasswordActivity(mobileNo);//走完善注册信息逻辑
		        } else if("loginAfterRegister".equals(action)){
		        	// The event commit is wrapped so that a failure there cannot stop the login
		        	// below.
		        	try {
            	   	     Properties properties = new Properties();
            	   	     properties.setProperty("loginId", loginId == null ? "" : loginId);
            	   	     TBS.Ext.commitEvent("Event_LoginAfterReg", properties);
		        	} catch (Exception e) {
            	   	     //ut错误，不处理
            	   	}
            	   	goLogin(loginId, token, "taobao", true, "1012", true,false, false);
                } else if ("registerAfterScroll".equals(action)){
                    // 注册回调
                    setResult(908, new Intent());
                    finish();
                }
                return true;
            } else {
                // With no action, setNick equal to true logs in with the URL's loginId and token,
                // using the same arguments as loginAfterRegister.
                if(!TextUtils.isEmpty(setNick) && "true".equals(setNick)){
                    goLogin(loginId, token, "taobao", true, "1012", true, false, false);
                    return true;
                } else {
                    // A title parameter sets the title bar and loads the URL in this same WebView;
                    // allowReadTitle is cleared here, whereas every other intercepted URL sets it
                    // to true.
                    if (!TextUtils.isEmpty(title)) {
                        allowReadTitle = false;
                        mAPTitleBar.setTitleText(title);
                        view.loadUrl(url);
                        return true;
                    }
                }

            }
        }
        // Reached by intercepted URLs with no action, no setNick and no title, as well as by all
        // non-intercepted URLs.
        return super.overrideUrlLoading(view, url);
    }

    /**
     * Finishes this page, then opens the native register screen; CLEAR_TOP with SINGLE_TOP reuses
     * an instance already on the back stack instead of stacking another.
     */
    final void goRegister() {
        Intent i = new Intent(this, AliUserRegisterActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        finish();
        startActivity(i);
    }

    /**
     * Runs off the main thread: shows progress, then sends the whole activation URL to the
     * register service and posts the response to afterEmailRegister. An RpcException dismisses the
     * dialog and goes to the shared handler, and afterEmailRegister is then never called.
     */
    protected void doEmailRegister(String url) {
        try {
            showProgress("");
            final MtopRegisterValidateEmailResponseData mtopResponseData = UserRegisterServiceImpl.getInstance()
                    .verifyEmailAndVerification(url);
            MainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    afterEmailRegister(mtopResponseData);
                }
            });
        } catch (RpcException e) {
            dismissAlertDialog();
            SDKExceptionHelper.getInstance().rpcExceptionHandler(e);
        }
    }

    /**
     * Dismisses progress, then branches on actionType. SUCCESS opens password setup with the
     * session token, ALERT offers to go to login, and anything else shows a plain error. A null
     * response only dismisses the dialog.
     */
    protected void afterEmailRegister(
                                  final MtopRegisterValidateEmailResponseData mtopResponseData) {
        dismissAlertDialog();
        Properties properties;
        if (mtopResponseData != null) {
            String actionType = mtopResponseData.actionType;
            if (StringUtil.equals("SUCCESS", actionType)) {
                a$a.commitSuccess("Page_EmailReg", "EmailReg");
                properties = new Properties();
                // The page finishes even when returnValue is null, in which case no next screen
                // opens.
                if (mtopResponseData.returnValue != null) {
                    String token = mtopResponseData.returnValue.sessionId;
                    String loginId = mtopResponseData.returnValue.loginId;
                    properties.setProperty("email", loginId == null ? "" : loginId);
                    UTUtil.sendUT("Event_RegEmailAuthSuccess", properties);
                    Intent intent = new Intent(this, AliUserRegisterSetLoginPassword.class);
                    intent.putExtra("token", token);
                    // opendialog is true on this path, unlike continueRegister, which passes
                    // false.
                    intent.putExtra("opendialog", true);
                    startActivity(intent);
                }
                
                finish();
            } else if (StringUtil.equals("ALERT", actionType)) {
                properties = new Properties();
                // Both failure branches report the response code and, when one is set, the app
                // key.
                properties.setProperty("errorCode", String.valueOf(mtopResponseData.code));
                if (!TextUtils.isEmpty(DataProviderFactory.getDataProvider().getAppkey())) {
                    properties.setProperty("appName", DataProviderFactory.getDataProvider().getAppkey());
                }
                UTUtil.sendUT("Event_EmailRegFail", properties);

                a$a.commitFail("Page_EmailReg", "EmailReg", String.valueOf(mtopResponseData.code),
                    mtopResponseData.message);
                alert("", mtopResponseData.message, getResources().getString(R.string.dologin),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Login is prefilled with the response's loginId when one is present.
                            if (!TextUtils.isEmpty(mtopResponseData.loginId)) {
                                goLogin(mtopResponseData.loginId, null, null, false, null, false,
                                    true, false);
                            } else {
                                goLogin(null, null, null, false, null, false, true, false);
                            }
                            finish();
                        }
                    }, null, null);
            } else {
                properties = new Properties();
                properties.setProperty("errorCode", String.valueOf(mtopResponseData.code));
                if (!TextUtils.isEmpty(DataProviderFactory.getDataProvider().getAppkey())) {
                    properties.setProperty("appName", DataProviderFactory.getDataProvider().getAppkey());
                }
                UTUtil.sendUT("Event_EmailRegFail", properties);
                a$a.commitFail("Page_EmailReg", "EmailReg", String.valueOf(mtopResponseData.code),
                    mtopResponseData.message);
                // No listener is given and this page is not finished here, unlike in the ALERT
                // branch.
                alert("", mtopResponseData.message, getResources().getString(R.string.confirm), null, null,
                    null);

            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the activity stays open until the user
        // confirms.
        if (keyCode == KeyEvent.KEYCODE_BACK && !mNick) {
            exitDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void openDialog(String msg) {
        // Single button with no action; msg comes straight from the URL and may be null.
        alert("", msg, getResources().getString(R.string.iknow), null, "",
            null);
    }

    /** 退出弹出框 */
    final void exitDialog() {
        // If building the dialog throws, the page closes without asking.
        try {
            alert("", getResources().getString(R.string.webview_back_msg), getResources()
                .getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            }, getResources().getString(R.string.no), null);
        } catch (Exception e) {
            finish();
        }
    }
    
    private void goSetPasswordActivity(final String mobile) {
            final Intent intent = new Intent(this, AliUserRegisterSetLoginPassword.class);
            // The mobile number is null when the URL had no mobileNo; finish is called before
            // startActivity.
            intent.putExtra("token", mToken);
            intent.putExtra("opendialog", false);
            intent.putExtra("mobileno", mobile);
            finish();
            startActivity(intent);
        }
}
