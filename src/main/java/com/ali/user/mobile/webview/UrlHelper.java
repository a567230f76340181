package com.ali.user.mobile.webview;

/**
 * Tells the pages' bridge URLs (aliusersdk://...) from plain links.
 */
public class UrlHelper {
    public boolean checkWebviewBridge(String url) {
        // Case-sensitive prefix match; null is never a bridge URL.
        return url != null && url.startsWith("aliusersdk://");
    }
}
