/*
 * Starts the repeating cookie injection: calls InjectCookieInit.remove(), ensures InjectCookieInit
 * holds a Handler, then posts a new CookieRunnable stored in InjectCookieInit.runnable, first
 * after 5 seconds, afterwards every 15 minutes.
 */
package com.taobao.login4android.cookie;

import android.os.Handler;

import com.ali.user.mobile.app.init.Debuggable;
import com.ali.user.mobile.log.AliUserLog;

final class InitVstCookieTask implements Runnable {
    @Override
    public void run() {
        InjectCookieInit.remove();
        if(Debuggable.isDebug()) {
            try {
                AliUserLog.d("Login.InjectCookieInit", "InitVstCookie 初始化开始");
            }catch(Throwable t) {
                t.printStackTrace();
            }
        }
        if(InjectCookieInit.handler==null) {
            InjectCookieInit.handler = new Handler();
        }

        if(InjectCookieInit.handler!=null) {
            InjectCookieInit.runnable = new CookieRunnable(InjectCookieInit.handler);
            InjectCookieInit.handler.postDelayed(InjectCookieInit.runnable, 5 * 1000);
        }
    }
}
