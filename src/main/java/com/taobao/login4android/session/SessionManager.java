/*
 * Keeps the login session in the login_session preferences file and answers the ISession reads
 * from it. One instance is shared per application context; onLoginSuccess replaces everything
 * stored, and checkSessionValid needs both a sid and an unexpired time.
 */
package com.taobao.login4android.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.taobao.login4android.login.AliUserResponseData;

/**
 * The login session, kept in preferences.
 */
public class SessionManager implements ISession {
    private static SessionManager sInstance;
    private final Context mContext;
    private final SharedPreferences mPrefs;

    private SessionManager(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences("login_session", 0);
    }

    public static synchronized SessionManager getInstance(Context context) {
        // The stored context is always the application one, so a new instance is made only on the
        // first call or when a different application context is passed.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new SessionManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public void onLoginSuccess(AliUserResponseData data) {
        // clear() drops every key first, so an older session's fields and injectCookieCount (back
        // to 0) do not survive; userId is kept as text, e.g. 1002 becomes "1002".
        mPrefs.edit().clear().putString("sid", data.sid).putString("userId", String.valueOf(data.userId))
            .putString("nick", data.nick).putString("ecode", data.ecode).putString("autoLoginToken", data.autoLoginToken)
            .putString("havanaSsoToken", data.havanaSsoToken).putLong("expires", data.expires).apply();
    }

    public boolean checkSessionValid() {
        // expires is read as epoch milliseconds; with nothing stored the default 0 makes the
        // session invalid.
        return !TextUtils.isEmpty(getSid()) && System.currentTimeMillis() < mPrefs.getLong("expires", 0);
    }

    @Override
    public String getSid() {
        return mPrefs.getString("sid", null);
    }

    @Override
    public String getUserId() {
        return mPrefs.getString("userId", null);
    }

    @Override
    public String getNick() {
        return mPrefs.getString("nick", null);
    }

    @Override
    public String getEcode() {
        return mPrefs.getString("ecode", null);
    }

    @Override
    public int getInjectCookieCount() {
        return mPrefs.getInt("injectCookieCount", 0);
    }

    @Override
    public void setInjectCookieCount(int count) {
        mPrefs.edit().putInt("injectCookieCount", count).apply();
    }
}
