package com.taobao.login4android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ali.user.mobile.app.dataprovider.DataProviderFactory;
import com.ali.user.mobile.login.data.SecurityGuardManagerWraper;
import com.ali.user.mobile.login.ui.UserAccountActivity;
import com.ali.user.mobile.login.ui.UserLoginActivity;
import com.ali.user.mobile.rpc.HistoryAccount;
import com.taobao.login4android.cookie.InjectCookieInit;
import com.taobao.login4android.session.ISession;
import com.taobao.login4android.session.SessionManager;

import java.util.List;

/**
 * Entry of login4android: the session and opening the login page.
 */
public class Login {
    /**
     * Null until init runs; getSid and getUserId throw NullPointerException before that.
     */
    public static ISession session;

    /**
     * Called once at start, after DataProviderFactory is set.
     */
    public static void init(Context context) {
        // Cookie injection starts here only for a session still valid at start; LoginController
        // starts it after a new login.
        session = SessionManager.getInstance(context);
        if (checkSessionValid()) {
            InjectCookieInit.init();
        }
    }

    public static String getSid() {
        return session.getSid();
    }

    public static String getUserId() {
        return session.getUserId();
    }

    public static boolean checkSessionValid() {
        // Goes through DataProviderFactory rather than the session field, so it needs the
        // application context set, not init.
        return SessionManager.getInstance(DataProviderFactory.getApplicationContext()).checkSessionValid();
    }

    /**
     * Opens the history-account page when accounts were saved, else the plain login page; the
     * bundle goes to the page as extras.
     */
    public static void login(boolean showLoginUI, Bundle bundle) {
        Context context = DataProviderFactory.getApplicationContext();
        List<HistoryAccount> accounts = SecurityGuardManagerWraper.getHistoryAccounts();
        // A null or empty history opens the plain login page.
        Intent intent = new Intent(context, accounts == null || accounts.isEmpty()
            ? UserLoginActivity.class : UserAccountActivity.class);
        // Needed because the activity is started from the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        context.startActivity(intent);
    }
}
