/*
 * Drives the saved-account login page end to end under Robolectric against a test gateway.
 * Accounts are saved by logging in on the plain page, then Login.login opens the account page. The
 * tests cover login with a saved account, the find-password options, deleting and switching
 * accounts, going back, and the H5 check's results. Asynchronous steps are awaited with waitFor,
 * and the main looper is idled where posted work must run before an assertion.
 */
package com.ali.user.mobile.login.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.ali.user.mobile.login.data.SecurityGuardManagerWraper;
import com.ali.user.mobile.rpc.HistoryAccount;
import com.ali.user.mobile.security.ui.R;
import com.ali.user.mobile.ui.widget.AUAutoCompleteTextView;
import com.ali.user.mobile.ui.widget.AUPwdInputBox;
import com.ali.user.mobile.utils.ImageLoader;
import com.ali.user.mobile.utils.MD5;
import com.ali.user.mobile.webview.WebViewActivity;
import com.taobao.login4android.Login;
import com.tmall.tmallos.LoginTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

public class AccountPageTest extends LoginTestBase {
    /**
     * Set by open and read by the tests and helpers after it.
     */
    private UserAccountActivity mActivity;

    /**
     * A full login runs LoginController.onLoginSuccess, which stores the history account; the page
     * finishing marks the end of the login.
     */
    private static void createHistory(String account, String password) throws Exception {
        final UserLoginActivity page = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        ((AUAutoCompleteTextView) page.findViewById(R.id.userAccountInput)).getInputView().setText(account);
        ((AUPwdInputBox) page.findViewById(R.id.userPasswordInput)).getEtContent().setText(password);
        page.findViewById(R.id.loginButton).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return page.isFinishing();
            }
        });
    }

    /** The start opens this page once history exists. */
    private AccountFragment open() throws Exception {
        // With history present, Login.login picks UserAccountActivity; the started intent is
        // captured rather than run.
        Login.login(true, null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UserAccountActivity.class.getName(), intent.getComponent().getClassName());
        // The page is built from the captured intent and then awaited until the fragment has made
        // its pager adapter.
        mActivity = Robolectric.buildActivity(UserAccountActivity.class, intent).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return fragment().mPagerAdapter != null;
            }
        });
        return fragment();
    }

    private AccountFragment fragment() {
        // Found by tag, so a changed tag breaks every test here.
        return (AccountFragment) mActivity.getSupportFragmentManager().findFragmentByTag("aliuser_account_login");
    }

    private void waitFinished(final Activity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    @Test
    public void loginWithSavedAccount() throws Exception {
        createHistory("alice", "alice123");
        final AccountFragment fragment = open();
        // hideAccount gives a***e for alice: five characters, no @ and not digits, so only the
        // first and last stay.
        assertEquals("a***e", ((TextView) mActivity.findViewById(R.id.userLoginName)).getText().toString());
        final String avatar = SecurityGuardManagerWraper.matchHistoryAccount("alice").headImg;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Avatars are cached under the MD5 hex of their headImg link.
                return ImageLoader.getInstance().getBitmapFromMemoryCache(MD5.getMD5(avatar)) != null;
            }
        });
        // No password yet: the login button is off from the start.
        assertFalse(mActivity.findViewById(R.id.loginButton).isEnabled());
        fragment.mPassWordEditText.setText("alice123");
        mActivity.findViewById(R.id.loginButton).performClick();
        waitFinished(mActivity);
        // The session from this login must be valid, with a sid and a future expiry.
        assertTrue(Login.checkSessionValid());
    }

    @Test
    public void findPasswordOptions() throws Exception {
        createHistory("alice", "alice123");
        open();
        mActivity.findViewById(R.id.loginFindPwd).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().getListView() != null;
            }
        });
        // Phone login, reset password and cancel; the first opens phone login for this account.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(0);
        Intent page = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The page URL must start with the gateway's /mobilelogin path, and the scene and login id
        // travel as extras.
        assertTrue(page.getStringExtra("UrlKey").startsWith(gateway.baseUrl() + "/mobilelogin"));
        assertEquals("1016", page.getStringExtra("UrlScene"));
        assertEquals("alice", page.getStringExtra("UrlLoginId"));

        // A restarted gateway no longer knows the device token: no options, a network error.
        gateway.stop();
        startGateway();
        mActivity.findViewById(R.id.loginFindPwd).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Polled, since the toast appears only after the failed call returns.
                return "网络异常，请稍后再试".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void deleteSwitchBackAndHelp() throws Exception {
        createHistory("alice", "alice123");
        createHistory("carol@example.com", "carol123");
        final AccountFragment fragment = open();
        // One pager page per saved account.
        assertEquals(2, fragment.mPagerAdapter.getCount());

        mActivity.findViewById(R.id.title_bar_right_button).performClick();
        // The help button opens a page whose URL carries the user id in bizUserId.
        Uri help = Uri.parse(shadowOf(mActivity).getNextStartedActivity().getStringExtra("UrlKey"));
        String encrypted = help.getQueryParameter("bizUserId");
        assertNotNull(encrypted);
        // The raw id 1003 must not appear in it, so the value has to be transformed before it goes
        // into the URL.
        assertFalse(encrypted.contains("1003"));

        // Long press on the avatar shown, confirm: carol is removed and the pager rebuilt.
        fragment.mViewPager.getChildAt(0).performLongClick();
        confirm();
        assertEquals(1, fragment.mPagerAdapter.getCount());
        // Removal reaches the stored history, not only the pager.
        assertEquals(1, SecurityGuardManagerWraper.getHistoryAccounts().size());
        assertEquals("alice", SecurityGuardManagerWraper.getHistoryAccounts().get(0).userInputName);

        mActivity.findViewById(R.id.switchLogin).performClick();
        assertEquals(UserLoginActivity.class.getName(),
            shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        // Listening starts before the back click, so the cancel broadcast is caught.
        List<String> received = listen("NOTIFY_LOGIN_CANCEL");
        mActivity.findViewById(R.id.title_bar_back_button).performClick();
        // Idling lets the posted work, including the local broadcast's delivery, run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mActivity.isFinishing());
        // Exactly one cancel broadcast, no duplicates.
        assertEquals(1, received.size());

        // With the last account removed the plain login page opens.
        open().mViewPager.getChildAt(0).performLongClick();
        confirm();
        // With no account left, the page finishes itself and starts the plain login page.
        assertTrue(mActivity.isFinishing());
        assertEquals(UserLoginActivity.class.getName(),
            shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Idles before the click so the dialog is shown, and again after it so the confirmed action's
     * posted work has run.
     */
    private static void confirm() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void h5CheckResult() throws Exception {
        // bob goes into history directly, without a login, so no session exists yet; userId 1002
        // is what the final check expects.
        HistoryAccount bob = new HistoryAccount();
        bob.userInputName = "bob";
        bob.userId = 1002;
        SecurityGuardManagerWraper.putLoginHistory(bob);
        final AccountFragment fragment = open();

        // Cancelled: the password is cleared and no session made.
        ShadowActivity.IntentForResult h5 = loginForH5(fragment);
        // The check page is built from the intent the account page started for a result.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, h5.intent).setup().get();
        // The quit URL is a bridge URL, so overrideUrlLoading consumes it, cancels and finishes
        // the page.
        assertTrue(openInPage(page, "aliusersdk://h5?action=quit"));
        returnResult(page, h5.intent, mActivity);
        assertEquals("", fragment.mPassWordEditText.getText().toString());
        assertFalse(Login.checkSessionValid());

        // A result without an intent goes on with the login, which asks for the check again.
        h5 = loginForH5(fragment);
        // 258 is neither 259, the passed result, nor a cancel.
        shadowOf(mActivity).receiveResult(h5.intent, 258, null);
        h5 = nextH5();

        // Passed: the login goes on with the query string and succeeds.
        page = Robolectric.buildActivity(WebViewActivity.class, h5.intent).setup().get();
        // The token comes from the gateway for bob, so the continued login is accepted.
        openInPage(page, "aliusersdk://h5?action=continueLogin&h5token=" + gateway.h5Token("bob"));
        returnResult(page, h5.intent, mActivity);
        waitFinished(mActivity);
        // SessionManager stores userId as text, so 1002 reads back as "1002".
        assertEquals("1002", Login.getUserId());
    }

    private ShadowActivity.IntentForResult loginForH5(AccountFragment fragment) throws Exception {
        // A password is typed first, since without one the login button is off.
        fragment.mPassWordEditText.setText("bob123");
        mActivity.findViewById(R.id.loginButton).performClick();
        return nextH5();
    }

    /**
     * Returns the next start with request code 0x101, which is 257, dropping any other starts
     * queued before it.
     */
    private ShadowActivity.IntentForResult nextH5() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Plain starts are skipped; the H5 check is started for result 0x101.
                ShadowActivity.IntentForResult next = shadowOf(mActivity).peekNextStartedActivityForResult();
                // Only the head of the queue can be peeked, so a start that does not match is
                // removed before the next one is looked at.
                while (next != null && next.requestCode != 0x101) {
                    shadowOf(mActivity).getNextStartedActivityForResult();
                    next = shadowOf(mActivity).peekNextStartedActivityForResult();
                }
                return next != null;
            }
        });
        // The loop left the matching start at the head, so this takes exactly that one.
        ShadowActivity.IntentForResult h5 = shadowOf(mActivity).getNextStartedActivityForResult();
        return h5;
    }
}
