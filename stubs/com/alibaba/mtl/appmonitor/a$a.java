// Stand-in for the AppMonitor alarm API (obfuscated name a$a): logs success and failure counts.
package com.alibaba.mtl.appmonitor;

import android.util.Log;

public class a$a {

    private static final String TAG = "AppMonitor";

    public static void commitSuccess(String module, String point) {
        Log.d(TAG, "success " + module + "/" + point);
    }

    public static void commitFail(String module, String point, String errorCode, String errorMsg) {
        Log.d(TAG, "fail " + module + "/" + point + " code=" + errorCode + " msg=" + errorMsg);
    }
}
