// Stand-in for the web view SDK settings: hands each setting on to android.webkit.WebSettings.
package com.uc.webview.export;

public class WebSettings {

    private final android.webkit.WebSettings mCore;

    // Made by WebView.getSettings().
    WebSettings(android.webkit.WebSettings core) {
        mCore = core;
    }

    public void setSupportZoom(boolean support) {
        mCore.setSupportZoom(support);
    }

    // Deprecated on the platform (no-op since API 18) but still present in API 35.
    @SuppressWarnings("deprecation")
    public void setSavePassword(boolean save) {
        mCore.setSavePassword(save);
    }

    public void setDefaultTextEncodingName(String encoding) {
        mCore.setDefaultTextEncodingName(encoding);
    }

    public void setJavaScriptEnabled(boolean enabled) {
        mCore.setJavaScriptEnabled(enabled);
    }
}
