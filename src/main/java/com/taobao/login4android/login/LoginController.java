/*
 * Finishes a successful login: the session JSON in the gateway answer becomes the stored session,
 * a history account and a saved device token, then cookie injection starts and the success
 * broadcast goes out. TaobaoLoginCaller is the OnLoginCaller hook that runs this and then notifies
 * its NotifyFinishCaller with null.
 */
package com.taobao.login4android.login;

import android.content.Context;

import com.ali.user.mobile.app.dataprovider.DataProviderFactory;
import com.ali.user.mobile.login.NotifyFinishCaller;
import com.ali.user.mobile.login.OnLoginCaller;
import com.ali.user.mobile.login.data.AlibabaSecurityTokenService;
import com.ali.user.mobile.login.data.SecurityGuardManagerWraper;
import com.ali.user.mobile.rpc.HistoryAccount;
import com.ali.user.mobile.rpc.login.model.MtopMloginServiceLoginResponseData;
import com.alibaba.fastjson.JSON;
import com.taobao.login4android.Login;
import com.taobao.login4android.broadcast.LoginAction;
import com.taobao.login4android.broadcast.LoginBroadcastHelper;
import com.taobao.login4android.cookie.InjectCookieInit;
import com.taobao.login4android.session.SessionManager;

/**
 * Takes a successful login over from the login pages (found by them through reflection).
 */
public class LoginController {
    private static final LoginController sInstance = new LoginController();

    public static LoginController getInstance() {
        return sInstance;
    }

    /**
     * Saves the session and the history account, starts the cookie injection and sends
     * NOTIFY_LOGIN_SUCCESS.
     */
    void onLoginSuccess(MtopMloginServiceLoginResponseData data) {
        Context context = DataProviderFactory.getApplicationContext();
        // returnValue.data holds the session as a JSON string; it is parsed once and used for the
        // session and the history entry alike.
        AliUserResponseData session = JSON.parseObject(data.returnValue.data, AliUserResponseData.class);
        SessionManager.getInstance(context).onLoginSuccess(session);
        // Login.session is pointed at the current SessionManager, since getInstance can replace it
        // for another application context.
        Login.session = SessionManager.getInstance(context);

        HistoryAccount account = new HistoryAccount();
        account.userInputName = session.loginId;
        account.userId = session.userId;
        account.nick = session.nick;
        account.headImg = session.headPicLink;
        account.tokenKey = session.deviceTokenKey;
        account.loginType = session.loginType;
        account.alipayHid = session.alipayHid;
        // Login time is the device clock in epoch milliseconds.
        account.loginTime = System.currentTimeMillis();
        // The token key stored in history is saved here together with its secret.
        AlibabaSecurityTokenService.saveToken(session.deviceTokenKey, session.deviceTokenSecret);
        SecurityGuardManagerWraper.putLoginHistory(account);

        // Started after the session is written, in line with Login.init, which starts it only when
        // a session is valid.
        InjectCookieInit.init();
        // Sent last, so receivers read a session that is already written.
        LoginBroadcastHelper.sendLoginBroadcast(context, LoginAction.NOTIFY_LOGIN_SUCCESS);
    }

    /**
     * Non-static, so creating one needs a LoginController instance, such as the shared one.
     */
    class TaobaoLoginCaller implements OnLoginCaller {
        @Override
        public void filterLogin(MtopMloginServiceLoginResponseData data, NotifyFinishCaller caller) {
            onLoginSuccess(data);
            caller.notifyPacelable(null);
        }
    }
}
