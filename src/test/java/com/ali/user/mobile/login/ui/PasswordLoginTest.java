/*
 * Robolectric tests of password login on the first form of UserLoginActivity. They cover a right
 * password, three wrong ones followed by check codes, the login button's enabled state, an H5
 * check page that continues the login, and leaving by the back button. open builds a page and
 * waits only for the account field. login types both fields and presses login without waiting, so
 * each test waits on the outcome it expects, such as the page finishing or a count of broadcasts
 * collected by listen.
 */
package com.ali.user.mobile.login.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.ali.user.mobile.login.data.SecurityGuardManagerWraper;
import com.ali.user.mobile.rpc.HistoryAccount;
import com.ali.user.mobile.security.ui.R;
import com.ali.user.mobile.ui.widget.AUAutoCompleteTextView;
import com.ali.user.mobile.ui.widget.AUCheckCodeGetter;
import com.ali.user.mobile.ui.widget.AUPwdInputBox;
import com.ali.user.mobile.webview.WebViewActivity;
import com.taobao.login4android.Login;
import com.tmall.tmallos.LoginTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

public class PasswordLoginTest extends LoginTestBase {
    /**
     * Set by open, and used by login, password and checkCode.
     */
    private UserLoginActivity mActivity;

    private TaobaoUserLoginFragment open() throws Exception {
        mActivity = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return fragment().mAccountInputView != null;
            }
        });
        return fragment();
    }

    private TaobaoUserLoginFragment fragment() {
        return (TaobaoUserLoginFragment) mActivity.getSupportFragmentManager().findFragmentByTag("aliuser_taobao_login");
    }

    /**
     * Returns right after the click, and the result arrives later.
     */
    private void login(String account, String password) {
        ((AUAutoCompleteTextView) mActivity.findViewById(R.id.userAccountInput)).getInputView().setText(account);
        password().setText(password);
        mActivity.findViewById(R.id.loginButton).performClick();
    }

    private EditText password() {
        return ((AUPwdInputBox) mActivity.findViewById(R.id.userPasswordInput)).getEtContent();
    }

    /**
     * The check code widget. The tests read its image from child 1 and tap child 2 to refresh it.
     */
    private AUCheckCodeGetter checkCode() {
        return (AUCheckCodeGetter) mActivity.findViewById(R.id.checkCodeGetter);
    }

    @Test
    public void rightPasswordLogsIn() throws Exception {
        List<String> received = listen("com.ali.user.sdk.login.SUCCESS", "NOTIFY_LOGIN_SUCCESS");
        open();
        login("alice", "alice123");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mActivity.isFinishing();
            }
        });
        assertTrue(received.contains("com.ali.user.sdk.login.SUCCESS"));
        assertTrue(received.contains("NOTIFY_LOGIN_SUCCESS"));
        assertTrue(Login.checkSessionValid());
        assertEquals("1001", Login.getUserId());
        // The login is saved to history with the user id and a token.
        HistoryAccount account = SecurityGuardManagerWraper.matchHistoryAccount("alice");
        assertEquals(1001, account.userId);
        assertNotNull(account.tokenKey);
    }

    @Test
    public void wrongPasswordsThenCheckCode() throws Exception {
        final TaobaoUserLoginFragment fragment = open();
        final List<String> received = listen("com.ali.user.sdk.login.FAIL");
        // Each of the three wrong passwords brings one more FAIL, the server's message as a toast,
        // and a cleared password field. i is copied to the final fails so the anonymous Callable
        // can read it.
        for (int i = 1; i <= 3; i++) {
            login("alice", "wrong");
            final int fails = i;
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return received.size() == fails;
                }
            });
            assertEquals("登录密码错误", ShadowToast.getTextOfLatestToast());
            assertEquals("", password().getText().toString());
        }
        // After three failures, the check code box is still hidden.
        assertEquals(View.GONE, checkCode().getVisibility());

        // The fourth try is held back for a check code; refresh brings a new one.
        login("alice", "alice123");
        // The fourth try uses the right password but is answered with a check code instead. The
        // wait needs both the box shown and its image loaded.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return checkCode().getVisibility() == View.VISIBLE
                    && ((ImageView) checkCode().getChildAt(1)).getDrawable() != null;
            }
        });
        // The id in mLoginParam names the code the gateway issued.
        final String firstId = fragment.mLoginParam.checkCodeId;
        assertNotNull(gateway.checkCode(firstId));
        // The refreshed image clears the typed code once it is shown.
        checkCode().getCheckCodeInput().getEtContent().setText("x");
        // Refresh replaces the id and empties the typed x, and the gateway then no longer knows
        // the first id.
        checkCode().getChildAt(2).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !firstId.equals(fragment.mLoginParam.checkCodeId)
                    && checkCode().getCheckCodeInput().getEtContent().length() == 0;
            }
        });
        assertNull(gateway.checkCode(firstId));

        // A right code with a wrong password uses the code up: the box goes until asked again.
        checkCode().getCheckCodeInput().getEtContent().setText(gateway.checkCode(fragment.mLoginParam.checkCodeId));
        // Three wrong tries, the held-back fourth and this one add up to five FAILs.
        login("alice", "wrong");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return received.size() == 5;
            }
        });
        // The code is used up, so the box hides and the id is cleared. The next login then asks
        // for a new code.
        assertEquals(View.GONE, checkCode().getVisibility());
        assertNull(fragment.mLoginParam.checkCodeId);
        login("alice", "alice123");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return checkCode().getVisibility() == View.VISIBLE && fragment.mLoginParam.checkCodeId != null;
            }
        });

        checkCode().getCheckCodeInput().getEtContent().setText(gateway.checkCode(fragment.mLoginParam.checkCodeId));
        // The new code together with the right password logs in as 1001.
        login("alice", "alice123");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mActivity.isFinishing();
            }
        });
        assertEquals("1001", Login.getUserId());
    }

    @Test
    public void emptyPasswordKeepsButtonDisabled() throws Exception {
        open();
        ((AUAutoCompleteTextView) mActivity.findViewById(R.id.userAccountInput)).getInputView().setText("alice");
        // The button is enabled only while the password is non-empty, and it is disabled again
        // once the password is cleared.
        assertFalse(mActivity.findViewById(R.id.loginButton).isEnabled());
        password().setText("x");
        assertTrue(mActivity.findViewById(R.id.loginButton).isEnabled());
        password().setText("");
        assertFalse(mActivity.findViewById(R.id.loginButton).isEnabled());
    }

    @Test
    public void h5CheckThenLogin() throws Exception {
        open();
        // bob's login is held for an H5 check. A WebViewActivity is started for result with
        // request code 0x101, and there is no session yet.
        login("bob", "bob123");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(mActivity).peekNextStartedActivityForResult() != null;
            }
        });
        ShadowActivity.IntentForResult h5 = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(0x101, h5.requestCode);
        assertEquals(WebViewActivity.class.getName(), h5.intent.getComponent().getClassName());
        assertFalse(Login.checkSessionValid());

        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, h5.intent).setup().get();
        // The page handles the continueLogin link with bob's H5 token and finishes. Its result,
        // passed back to the login page, completes the login as 1002.
        assertTrue(openInPage(page, "aliusersdk://h5?action=continueLogin&h5token=" + gateway.h5Token("bob")));
        assertTrue(page.isFinishing());
        returnResult(page, h5.intent, mActivity);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mActivity.isFinishing();
            }
        });
        assertEquals("1002", Login.getUserId());
    }

    @Test
    public void leavingThePageCancels() throws Exception {
        List<String> received = listen("NOTIFY_LOGIN_CANCEL");
        open();
        mActivity.findViewById(R.id.title_bar_back_button).performClick();
        // Idling the main looper runs the work posted by the click. The page then finishes and
        // exactly one cancel broadcast arrives.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mActivity.isFinishing());
        assertEquals(1, received.size());
    }
}
