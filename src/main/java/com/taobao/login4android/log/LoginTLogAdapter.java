/*
 * Forwards debug and info messages, tag unchanged, to AliUserLog.
 */
package com.taobao.login4android.log;

import com.ali.user.mobile.log.AliUserLog;

/**
 * Log of login4android.
 */
public class LoginTLogAdapter {
    public static void d(String tag, String msg) {
        AliUserLog.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        AliUserLog.i(tag, msg);
    }
}
