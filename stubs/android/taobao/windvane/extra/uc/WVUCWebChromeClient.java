// Stand-in for the WindVane chrome client: empty hooks for progress and title.
package android.taobao.windvane.extra.uc;

public class WVUCWebChromeClient {

    public WVUCWebChromeClient() {
    }

    // Hook for subclasses.
    public void onProgressChanged(com.uc.webview.export.WebView view, int newProgress) {
    }

    // Hook for subclasses.
    public void onReceivedTitle(com.uc.webview.export.WebView view, String title) {
    }
}
