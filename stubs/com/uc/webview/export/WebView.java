// Stand-in for the web view SDK: a frame holding a platform android.webkit.WebView that does the work.
package com.uc.webview.export;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class WebView extends FrameLayout {

    private final android.webkit.WebView mCoreView;
    private WebSettings mSettings;

    public WebView(Context context) {
        super(context);
        mCoreView = new android.webkit.WebView(context);
        addView(mCoreView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    // The platform view behind this one.
    public android.webkit.WebView getCoreView() {
        return mCoreView;
    }

    public void loadUrl(String url) {
        mCoreView.loadUrl(url);
    }

    public boolean canGoBack() {
        return mCoreView.canGoBack();
    }

    public void goBack() {
        mCoreView.goBack();
    }

    public void destroy() {
        removeView(mCoreView);
        mCoreView.destroy();
    }

    public void removeJavascriptInterface(String name) {
        mCoreView.removeJavascriptInterface(name);
    }

    public String getUrl() {
        return mCoreView.getUrl();
    }

    // Wrapper made once and reused.
    public WebSettings getSettings() {
        if (mSettings == null) {
            mSettings = new WebSettings(mCoreView.getSettings());
        }
        return mSettings;
    }
}
