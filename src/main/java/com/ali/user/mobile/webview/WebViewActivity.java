/*
 * Hosts a web view for one step of the login flow and turns a bridge URL from the page into this
 * activity's result. onCreate reads the token, nick flag and login param from the intent, wires
 * the clients and then loads UrlKey; overrideUrlLoading then checks each navigation. Back walks
 * the web history first and cancels only when none is left.
 */
package com.ali.user.mobile.webview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.taobao.windvane.extra.uc.WVUCWebChromeClient;
import android.taobao.windvane.extra.uc.WVUCWebView;
import android.taobao.windvane.extra.uc.WVUCWebViewClient;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ali.user.mobile.base.BaseFragmentActivity;
import com.ali.user.mobile.login.param.LoginParam;
import com.ali.user.mobile.login.ui.UserLoginActivity;
import com.ali.user.mobile.security.ui.R;
import com.ali.user.mobile.ui.widget.AUTitleBar;
import com.uc.webview.export.WebView;

/**
 * Shows the page in UrlKey. A bridge URL ends the H5 check: result 259 with the query string and
 * the login param, or a cancel for action=quit.
 */
public class WebViewActivity extends BaseFragmentActivity {
    protected AUTitleBar mAPTitleBar;
    protected WVUCWebView mWebView;
    protected ProgressBar mProgressBar;
    protected final UrlHelper urlHelper = new UrlHelper();
    /**
     * When false, page titles leave the title bar text alone.
     */
    protected boolean allowReadTitle = true;
    protected boolean mNick;
    protected String mToken;
    /**
     * Comes from the intent; on a passed check it carries the query string back to the caller.
     */
    protected LoginParam mLoginParam;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.htmlwapactivity);
        mAPTitleBar = (AUTitleBar) findViewById(R.id.title_bar);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // Built in code and inserted as the first child, so the layout's other children are drawn
        // over it.
        mWebView = new WVUCWebView(this);
        ((ViewGroup) findViewById(R.id.relativeLayout_webview)).addView(mWebView, 0,
            new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Intent intent = getIntent();
        mToken = intent.getStringExtra("token");
        mNick = intent.getBooleanExtra("nick", false);
        mLoginParam = (LoginParam) intent.getSerializableExtra("loginParam");

        mWebView.setWebViewClient(new WVUCWebViewClient(this) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Bridge URLs stop here; every other URL gets WVUCWebViewClient's default
                // handling.
                return overrideUrlLoading(view, url) || super.shouldOverrideUrlLoading(view, url);
            }
        });
        mWebView.setWebChromeClient(new WVUCWebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar shows while loading and hides once progress reaches 100.
                mProgressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
                mProgressBar.setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (allowReadTitle) {
                    mAPTitleBar.setTitleText(title);
                }
            }
        });
        initBackButton();
        // Loading comes last so the clients set above see the first page's events.
        mWebView.loadUrl(intent.getStringExtra("UrlKey"));
    }

    /**
     * The title bar's back button calls onBackPressed unless a page sets its own.
     */
    protected void initBackButton() {
    }

    @Override
    public void onBackPressed() {
        // Navigation inside the page is undone first; only with no history is the check cancelled,
        // with RESULT_CANCELED and no data.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    protected boolean overrideUrlLoading(WebView view, String url) {
        if (!urlHelper.checkWebviewBridge(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        Intent data = new Intent();
        if ("quit".equals(uri.getQueryParameter("action"))) {
            data.putExtra("action", "quit");
            setResult(RESULT_CANCELED, data);
        } else {
            if (mLoginParam != null) {
                mLoginParam.h5QueryString = uri.getQuery();
            }
            data.putExtra("aliusersdk_h5querystring", uri.getQuery());
            data.putExtra("loginParam", mLoginParam);
            setResult(259, data);
        }
        // Returning true keeps the web view from trying to load the bridge URL itself.
        finish();
        return true;
    }

    /**
     * Opens the login page for the account; with a token it logs in at once. The last two flags
     * are not used by this page.
     */
    protected void goLogin(String loginId, String token, String loginType, boolean isFromRegister, String scene,
                           boolean utFromRegister, boolean fromAlert, boolean reserved) {
        // A fresh param, so nothing from mLoginParam carries over; utFromRegister goes to start
        // rather than into the param.
        LoginParam param = new LoginParam();
        param.loginAccount = loginId;
        param.token = token;
        param.loginType = loginType;
        param.isFromRegister = isFromRegister;
        param.scene = scene;
        UserLoginActivity.start(this, param, utFromRegister);
    }
}
