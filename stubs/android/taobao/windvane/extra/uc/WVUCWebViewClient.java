// Stand-in for the WindVane web view client: keeps navigation inside the view, hooks for subclasses.
package android.taobao.windvane.extra.uc;

import android.content.Context;

public class WVUCWebViewClient {

    private final Context mContext;

    public WVUCWebViewClient(Context context) {
        mContext = context;
    }

    // Like a browser staying in-app: load the URL in the same view.
    public boolean shouldOverrideUrlLoading(com.uc.webview.export.WebView view, String url) {
        if (view != null && url != null) {
            view.loadUrl(url);
        }
        return true;
    }

    // Hook for subclasses.
    public void onPageFinished(com.uc.webview.export.WebView view, String url) {
    }
}
