/*
 * Device checks: whether a system property names a YunOS version, and whether SsoLogin can launch
 * its ACTION_TAO or ACTION_YUNOS action.
 */
package com.ali.user.mobile.utils;

import android.content.Context;
import android.text.TextUtils;

import com.taobao.android.sso.v2.launch.SsoLogin;

/**
 * Device checks for the SSO button.
 */
public class Utils {
    public static boolean isYunOS() {
        try {
            // android.os.SystemProperties is hidden from the public SDK, so its get(String) is
            // reached by reflection; any failure counts as not YunOS, as does an empty or unset
            // property.
            Object version = Class.forName("android.os.SystemProperties").getMethod("get", String.class)
                .invoke(null, "ro.yunos.version");
            return !TextUtils.isEmpty((String) version);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isSupportTBSsoV2(Context context) {
        return SsoLogin.canLaunch(context, SsoLogin.ACTION_TAO);
    }

    public static boolean isSupportYunOSSsoV2(Context context) {
        return SsoLogin.canLaunch(context, SsoLogin.ACTION_YUNOS);
    }
}
