/*
 * Logs a failed gateway call with its exception, then posts the network_error toast to the main
 * thread, so it may be called from the background thread that made the call.
 */
package com.ali.user.mobile.utils;

import android.content.Context;
import android.widget.Toast;

import com.ali.user.mobile.app.dataprovider.DataProviderFactory;
import com.ali.user.mobile.log.AliUserLog;
import com.ali.user.mobile.security.ui.R;

/**
 * Reports a failed gateway call to the user.
 */
public class SDKExceptionHelper {
    private static final SDKExceptionHelper sInstance = new SDKExceptionHelper();

    public static SDKExceptionHelper getInstance() {
        return sInstance;
    }

    public void rpcExceptionHandler(Exception e) {
        AliUserLog.e("login.SDKExceptionHelper", "rpc failed", e);
        // The application context is used so the toast does not hold on to a page that may already
        // be closed.
        final Context context = DataProviderFactory.getApplicationContext();
        MainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
