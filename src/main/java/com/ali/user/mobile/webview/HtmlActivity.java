/*
 * Shows a URL in a full-screen WindVane UC WebView with a title bar and a progress bar, taking the
 * URL and an optional title from Intent extras. onCreate builds the layout and the WebView,
 * initWebView applies settings and clients, and the back button walks back through page history
 * before finishing. Links whose scheme is not http, https or file go to the system through
 * ACTION_VIEW, and the page closes; subclasses can change this by overriding processCustomLogic.
 */
package com.ali.user.mobile.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.taobao.windvane.extra.uc.WVUCWebChromeClient;
import android.taobao.windvane.extra.uc.WVUCWebView;
import android.taobao.windvane.extra.uc.WVUCWebViewClient;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ali.user.mobile.security.ui.R;
import com.ali.user.mobile.ui.widget.AUTitleBar;
import com.uc.webview.export.WebSettings;
import com.uc.webview.export.WebView;

public class HtmlActivity extends Activity {

    public static String URL = "url";
    public static String TITLE = "title";
    protected AUTitleBar  mTitleBar;             // 标题栏
    protected RelativeLayout mAPRelativeLayout;  // 可变布局
    protected WVUCWebView webView;              // webview控件
    protected ProgressBar mProgressBar;          // 进度条

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.htmlwapactivity);
        mAPRelativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout_webview);
        mTitleBar = (AUTitleBar) findViewById(R.id.title_bar);

        Intent intent = getIntent();
        // Without a TITLE extra, the title bar keeps whatever text it already has.
        if (null != intent) {
            String title = intent.getStringExtra(TITLE);
            if (!TextUtils.isEmpty(title)) {
                mTitleBar.setTitleText(title);
            }
        }
        mTitleBar.setVisibility(View.VISIBLE);
        // The right button gets an empty listener, so taps on it do nothing.
        mTitleBar.setRightButtonListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // Created in code and sized to fill its parent; initWebView adds it to mAPRelativeLayout,
        // which therefore must be looked up first.
        webView = new WVUCWebView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);
        initWebView();
        // Loaded only after initWebView, so the settings and clients are in place for the first
        // page.
        webView.loadUrl(getIntent().getStringExtra(URL));
        mTitleBar.setBackButtonListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Back steps through page history first, and finishes only when there is no
                // earlier page or the WebView is gone.
                if (null != webView) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finish();
                    }
                } else {
                    finish();
                }
            }
        });
    }

    protected void setWebChromeClient() {
        webView.setWebChromeClient(new WVUCWebChromeClient() {
            @Override
            public void onReceivedTitle(WebView webView, String title) {
                super.onReceivedTitle(webView, title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar shows for progress 0 to 99 and hides at 100 or any out-of-range value;
                // for example 42 shows 42, and 100 hides the bar.
                if (newProgress >= 0 && newProgress < 100) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(newProgress);
                } else {
                    mProgressBar.setVisibility(View.GONE);
                }
            }
        });

    }

    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    protected void initWebView() {
        mAPRelativeLayout.addView(webView);
        webView.setVerticalScrollBarEnabled(false);
        final WebSettings settings = webView.getSettings();
        settings.setSupportZoom(false);
        settings.setSavePassword(false);
        settings.setDefaultTextEncodingName("utf-8");
        // 开启JavaScript支持
        settings.setJavaScriptEnabled(true);
        // 重写shouldOverrideUrlLoading方法，使点击链接后不使用其他的浏览器打开。
        registerShouldOverrideUrlLoading();
        setWebChromeClient();
        // 移除系统默认注入的JS接口
        try {
            // These named interfaces are removed from the page's JavaScript; any exception is
            // printed and setup continues.
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
            webView.removeJavascriptInterface("accessibility");
            webView.removeJavascriptInterface("accessibilityTraversal");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void registerShouldOverrideUrlLoading() {
        webView.setWebViewClient(new WVUCWebViewClient(this) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Custom handling goes first; the parent client sees the URL only when
                // processCustomLogic returns false.
                boolean result = processCustomLogic(view, url);
                if (!result) {
                    result = super.shouldOverrideUrlLoading(view, url);
                }
                return result;
            }
        });
    }

    protected boolean processCustomLogic(WebView view, String url) {
        Uri uri = Uri.parse(url);
        // A tel:123 link, for example, is sent out as ACTION_VIEW and the page closes; if no app
        // can take it, the exception is swallowed and false lets the WebView handle it.
        if (uri != null && !uri.getScheme().equals("http")
                && !uri.getScheme().equals("https") && !uri.getScheme().equals("file")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                closeWebView();
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * True only for null or zero length; a string of spaces counts as non-empty.
     */
    protected boolean isEmpty(String title) {
        return title == null || "".equals(title);
    }

    protected void setTitles(String title) {
        mTitleBar.setTitleText(title);
    }

    /**
     * An absent or empty parameter yields defValue; for example ?a= with default x returns x.
     */
    protected String getParam(Uri uri, String param, String defValue) {
        String v = uri.getQueryParameter(param);
        if (v == null || v.length() == 0) {
            v = defValue;
        }
        return v;
    }

    @Override
    protected void onDestroy() {
        // Clearing the field makes the back listener fall through to finish; any Throwable is
        // printed, and finally still calls super.onDestroy.
        try {
            if (null != webView) {
                webView.removeAllViews();
                webView.setVisibility(View.GONE);
                webView.destroy();
                webView = null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            super.onDestroy();
        }
    }

    /**
     * 关闭
     */
    protected void closeWebView() {
        // finish is posted to the UI thread, so callers on any thread can close the page.
        runOnUiThread(new Runnable() {
            public void run() {
                finish();
            }
        });
    }
}
