// Stand-in for the WindVane web view: forwards platform WebView callbacks to the WVUC clients.
package android.taobao.windvane.extra.uc;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

public class WVUCWebView extends com.uc.webview.export.WebView {

    private WVUCWebViewClient mWebViewClient;

    public WVUCWebView(Context context) {
        super(context);
    }

    public void setWebViewClient(final WVUCWebViewClient client) {
        mWebViewClient = client;
        if (client == null) {
            getCoreView().setWebViewClient(new WebViewClient());
            return;
        }
        final WVUCWebView self = this;
        getCoreView().setWebViewClient(new WebViewClient() {
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
                return client.shouldOverrideUrlLoading(self, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, WebResourceRequest request) {
                String url = request.getUrl() == null ? null : request.getUrl().toString();
                return client.shouldOverrideUrlLoading(self, url);
            }

            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                client.onPageFinished(self, url);
            }
        });
    }

    // The last client set; tests drive pages through it.
    public WVUCWebViewClient getWebViewClient() {
        return mWebViewClient;
    }

    public void setWebChromeClient(final WVUCWebChromeClient client) {
        if (client == null) {
            getCoreView().setWebChromeClient(null);
            return;
        }
        final WVUCWebView self = this;
        getCoreView().setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(android.webkit.WebView view, int newProgress) {
                client.onProgressChanged(self, newProgress);
            }

            @Override
            public void onReceivedTitle(android.webkit.WebView view, String title) {
                client.onReceivedTitle(self, title);
            }
        });
    }
}
