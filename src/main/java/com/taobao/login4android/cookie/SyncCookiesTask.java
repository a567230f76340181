/*
 * Runs CookieRunnable.synCookies() and prints any exception or error instead of letting it
 * propagate to the executor.
 */
package com.taobao.login4android.cookie;

import com.alibaba.wireless.security.open.SecException;

final class SyncCookiesTask implements Runnable {
    @Override
    public void run() {
        try {
            CookieRunnable.synCookies();
        } catch (SecException e) {
            e.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
