package com.tmall.tmallos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.ali.user.mobile.webview.WebViewActivity;
import com.taobao.login4android.Login;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

public class ResultActivityTest extends LoginTestBase {
    private ResultActivity mActivity;

    private ResultActivity open(Intent intent) {
        // Each test sets the target class on its own intent and keeps the built activity in
        // mActivity for waitFinished.
        intent.setClass(RuntimeEnvironment.getApplication(), ResultActivity.class);
        mActivity = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        return mActivity;
    }

    // What a partner app sends back.
    private static Intent partner(String result, String token) {
        // sso_result carries the partner's outcome and ssoToken the token to log in with.
        return new Intent().putExtra("sso_result", result).putExtra("ssoToken", token);
    }

    // The wallet's auth callback.
    private static Intent wallet(String resultCode, String authCode) {
        // The wallet callback is an ACTION_VIEW intent whose data URI carries result_code and
        // auth_code as query parameters.
        return new Intent(Intent.ACTION_VIEW,
            Uri.parse("login://auth?result_code=" + resultCode + "&auth_code=" + authCode));
    }

    private void waitFinished() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mActivity.isFinishing();
            }
        });
    }

    @Test
    public void partnerTokenLogsIn() throws Exception {
        // The receiver is registered before the activity opens, so the broadcast sent on login is
        // counted, and exactly one must arrive.
        List<String> received = listen("com.ali.user.sdk.login.SUCCESS");
        open(partner("success", gateway.issueSsoToken("alice")));
        waitFinished();
        assertEquals(1, received.size());
        assertEquals("1001", Login.getUserId());
    }

    @Test
    public void unknownTokenFailsAndFinishes() throws Exception {
        List<String> received = listen("com.ali.user.sdk.login.FAIL");
        open(partner("success", "unknown"));
        waitFinished();
        assertEquals(1, received.size());
        // The invalid-token toast shows, the FAIL broadcast is sent once, and no session is
        // created.
        assertEquals("登录token无效", ShadowToast.getTextOfLatestToast());
        assertFalse(Login.checkSessionValid());
    }

    @Test
    public void walletAuthCodeLogsIn() throws Exception {
        List<String> received = listen("com.ali.user.sdk.login.SUCCESS");
        open(wallet("SUCCESS", gateway.issueAuthCode("alice")));
        waitFinished();
        assertEquals(1, received.size());
        assertEquals("1001", Login.getUserId());
    }

    @Test
    public void cancelsToastAndFinish() throws Exception {
        // Cancellations finish at once, with no waiting on the looper, each with its own toast.
        assertTrue(open(partner("cancel", null)).isFinishing());
        assertEquals("手淘授权失败", ShadowToast.getTextOfLatestToast());
        assertTrue(open(wallet("CANCEL", "")).isFinishing());
        assertEquals("支付宝授权取消", ShadowToast.getTextOfLatestToast());
        assertFalse(Login.checkSessionValid());
    }

    @Test
    public void h5CheckThenLogin() throws Exception {
        open(partner("success", gateway.issueSsoToken("bob")));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(mActivity).peekNextStartedActivityForResult() != null;
            }
        });
        ShadowActivity.IntentForResult h5 = shadowOf(mActivity).getNextStartedActivityForResult();
        // The H5 check is started for result with request code 0x101, and the activity waits for
        // it instead of finishing.
        assertEquals(0x101, h5.requestCode);
        assertFalse(mActivity.isFinishing());

        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, h5.intent).setup().get();
        // The continueLogin link carries the gateway's H5 token for bob.
        assertTrue(openInPage(page, "aliusersdk://h5?action=continueLogin&h5token=" + gateway.h5Token("bob")));
        // returnResult passes the page's result code and intent back to the waiting activity,
        // which then logs in and finishes.
        returnResult(page, h5.intent, mActivity);
        waitFinished();
        // Bob's session carries user id 1002.
        assertEquals("1002", Login.getUserId());
    }
}
