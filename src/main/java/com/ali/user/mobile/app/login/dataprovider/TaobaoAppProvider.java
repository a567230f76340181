/*
 * Supplies the host's identity to the login module from manifest meta-data read once in the
 * constructor, with a built-in default kept for each missing key. The device id comes from the
 * Android id setting and also serves as TID, while IMEI and IMSI stay null. The find-password
 * degrade and Alipay login switches are plain mutable flags that callers set and read.
 */
package com.ali.user.mobile.app.login.dataprovider;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;

import com.ali.user.mobile.app.dataprovider.IDataProvider;

/**
 * Data provider filled from the manifest's meta-data (appkey, ttid, envType, ssoDesKey), with
 * defaults where a value is missing.
 */
public class TaobaoAppProvider implements IDataProvider {
    private String mAppkey = "60000001";
    private String mTtid = "login@android";
    private String mSsoDesKey = "";
    private int mEnvType = 3;
    private String mDeviceId;
    private boolean mFindPWDDegrade;
    private boolean mNeedAlipayLogin = true;
    private boolean mNeedSsoV2Login = true;

    public TaobaoAppProvider(Context context) {
        try {
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA).metaData;
            if (meta != null) {
                // A numeric appkey in the manifest would not come back from getString, so get plus
                // String.valueOf turns, for example, 12345 into "12345".
                mAppkey = meta.get("appkey") == null ? mAppkey : String.valueOf(meta.get("appkey"));
                mTtid = meta.getString("ttid", mTtid);
                mSsoDesKey = meta.getString("ssoDesKey", mSsoDesKey);
                // getInt returns the default 3 when envType is absent or not an integer.
                mEnvType = meta.getInt("envType", mEnvType);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        mDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public String getAppkey() {
        return mAppkey;
    }

    @Override
    public String getTTID() {
        return mTtid;
    }

    @Override
    public String getDeviceId() {
        return mDeviceId;
    }

    @Override
    public String getImei() {
        // No phone permission is asked for.
        return null;
    }

    @Override
    public String getImsi() {
        return null;
    }

    @Override
    public String getTID() {
        return mDeviceId;
    }

    @Override
    public String getAlipaySsoDesKey() {
        return mSsoDesKey;
    }

    @Override
    public int getEnvType() {
        return mEnvType;
    }

    @Override
    public boolean isTaobaoApp() {
        return false;
    }

    @Override
    public boolean needSsoV2Login() {
        return mNeedSsoV2Login;
    }

    /**
     * 降级时屏蔽找回密码
     */
    public boolean isFindPWDDegrade() {
        return mFindPWDDegrade;
    }

    public void setFindPWDDegrade(boolean degrade) {
        mFindPWDDegrade = degrade;
    }

    public boolean needAlipayLogin() {
        return mNeedAlipayLogin;
    }

    public void setNeedAlipayLogin(boolean need) {
        mNeedAlipayLogin = need;
    }
}
