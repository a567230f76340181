/*
 * Robolectric tests of the login page UserLoginActivity and its two forms, found by the tags
 * aliuser_taobao_login and aliuser_alipay_login. They cover history prefill, the dropdown and
 * removal, switching in from the account page, the help, find-password and register links, the
 * partner SSO button, and a token passed in the start intent. open builds a fresh page and waits
 * for the account field and its adapter. mActivity always holds the latest page, which fragment
 * and loginAndWait read. Accounts saved by earlier logins in a test become the history that later
 * pages show.
 */
package com.ali.user.mobile.login.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;

import com.ali.user.mobile.app.dataprovider.DataProviderFactory;
import com.ali.user.mobile.app.login.dataprovider.TaobaoAppProvider;
import com.ali.user.mobile.login.data.SecurityGuardManagerWraper;
import com.ali.user.mobile.login.param.LoginParam;
import com.ali.user.mobile.register.ui.AliUserRegisterActivity;
import com.ali.user.mobile.rpc.HistoryAccount;
import com.ali.user.mobile.security.ui.R;
import com.ali.user.mobile.ui.widget.AUPwdInputBox;
import com.ali.user.mobile.webview.WebViewActivity;
import com.alibaba.fastjson.JSON;
import com.taobao.android.sso.v2.launch.SsoLogin;
import com.taobao.login4android.Login;
import com.tmall.tmallos.LoginTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.Callable;

public class LoginPageTest extends LoginTestBase {
    /**
     * Replaced on every open, so the helpers below always act on the newest page.
     */
    private UserLoginActivity mActivity;

    /**
     * The account field and its adapter appear only after setup. The wait keeps callers from
     * touching a form that is not fully built.
     */
    private TaobaoUserLoginFragment open(Intent intent) throws Exception {
        mActivity = Robolectric.buildActivity(UserLoginActivity.class, intent).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return fragment().mAccountInputView != null && fragment().mAccountInputView.getAdapter() != null;
            }
        });
        return fragment();
    }

    private TaobaoUserLoginFragment fragment() {
        return (TaobaoUserLoginFragment) mActivity.getSupportFragmentManager().findFragmentByTag("aliuser_taobao_login");
    }

    /**
     * Types only the password and relies on the account already in the field. It then waits for
     * the page to finish, which marks a successful login.
     */
    private void loginAndWait(String password) throws Exception {
        ((AUPwdInputBox) mActivity.findViewById(R.id.userPasswordInput)).getEtContent().setText(password);
        mActivity.findViewById(R.id.loginButton).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mActivity.isFinishing();
            }
        });
    }

    /**
     * Each call opens a new page and logs in, which saves the account to the history that later
     * pages read.
     */
    private void createHistory(String account, String password) throws Exception {
        open(null).mAccountInputView.setText(account);
        loginAndWait(password);
    }

    /**
     * Taps the arrow to open the history dropdown, then waits until the adapter holds the expected
     * number of rows.
     */
    private void showDropDown(final ListAdapter adapter, final int count) throws Exception {
        mActivity.findViewById(R.id.accountSwithArrow).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return adapter.getCount() == count;
            }
        });
    }

    @Test
    public void historyPrefillDropdownAndRemove() throws Exception {
        createHistory("alice", "alice123");
        createHistory("carol@example.com", "carol123");
        final TaobaoUserLoginFragment fragment = open(null);
        // The newest login, carol, is prefilled in masked form, while getAccount still returns the
        // full name.
        assertEquals("car***@example.com", fragment.mAccountInputView.getText().toString());
        assertEquals("carol@example.com", fragment.getAccount());

        final ListAdapter adapter = fragment.mAccountInputView.getAdapter();
        showDropDown(adapter, 2);
        // Row 0 is alice, and the row's tag carries its history entry.
        View aliceRow = adapter.getView(0, null, null).findViewById(R.id.name);
        assertEquals("alice", ((HistoryAccount) aliceRow.getTag()).userInputName);
        aliceRow.performClick();
        // Picking alice also fills the field in masked form.
        assertEquals("a***e", fragment.mAccountInputView.getText().toString());

        // Long press on carol's row, confirm: gone from storage and from the list.
        showDropDown(adapter, 2);
        // The long press reports that it was handled. The positive button of the confirm dialog
        // then removes the entry.
        assertTrue(adapter.getView(1, null, null).findViewById(R.id.name).performLongClick());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return adapter.getCount() == 1;
            }
        });
        assertEquals(1, SecurityGuardManagerWraper.getHistoryAccounts().size());

        // The field still holds alice from the pick above, so this password logs in user 1001.
        loginAndWait("alice123");
        assertEquals("1001", Login.getUserId());
    }

    @Test
    public void switchFromAccountPageStartsEmpty() throws Exception {
        createHistory("alice", "alice123");
        createHistory("carol@example.com", "carol123");
        // The next started intent is used to build UserAccountActivity, and its switch button then
        // opens the login page.
        Login.login(true, null);
        UserAccountActivity accountPage = Robolectric.buildActivity(UserAccountActivity.class,
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        accountPage.findViewById(R.id.switchLogin).performClick();
        TaobaoUserLoginFragment fragment = open(shadowOf(accountPage).getNextStartedActivity());
        // Coming from the account page, the field starts empty, yet the history still offers both
        // accounts. Row 1, carol, logs in as 1003.
        assertEquals("", fragment.mAccountInputView.getText().toString());

        ListAdapter adapter = fragment.mAccountInputView.getAdapter();
        showDropDown(adapter, 2);
        adapter.getView(1, null, null).findViewById(R.id.name).performClick();
        loginAndWait("carol123");
        assertEquals("1003", Login.getUserId());
    }

    @Test
    public void switchHelpFindPasswordAndRegister() throws Exception {
        TaobaoUserLoginFragment fragment = open(null);
        fragment.mAccountInputView.setText("alice");
        mActivity.findViewById(R.id.title_bar_right_button).performClick();
        Intent help = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
        // Help opens a WebViewActivity whose URL ends with the typed account.
        assertTrue(help.getStringExtra("UrlKey").endsWith("&bizUserName=alice"));

        mActivity.findViewById(R.id.loginFindPwd).performClick();
        // Find password opens the gateway's findpwd page with the typed account as loginId.
        assertEquals(gateway.baseUrl() + "/findpwd?loginId=alice",
            shadowOf(mActivity).getNextStartedActivity().getStringExtra("UrlKey"));
        mActivity.findViewById(R.id.registNewUser).performClick();
        assertEquals(AliUserRegisterActivity.class.getName(),
            shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());

        // Switching adds the alipay form and hides the first one.
        mActivity.findViewById(R.id.switchLogin).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mActivity.getSupportFragmentManager().findFragmentByTag("aliuser_alipay_login") != null;
            }
        });
        final AlipayUserLoginFragment other = (AlipayUserLoginFragment) mActivity.getSupportFragmentManager()
            .findFragmentByTag("aliuser_alipay_login");
        assertTrue(fragment.isHidden());

        // Help on the other form too; a login there is saved with its type and hid.
        other.getView().findViewById(R.id.title_bar_right_button).performClick();
        assertEquals(WebViewActivity.class.getName(),
            shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        other.mAccountInputView.setText("alice");
        ((AUPwdInputBox) other.getView().findViewById(R.id.userPasswordInput)).getEtContent().setText("alice123");
        other.getView().findViewById(R.id.loginButton).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mActivity.isFinishing();
            }
        });
        // The login on the alipay form saves alice with loginType alipay and a non-zero hid.
        HistoryAccount saved = SecurityGuardManagerWraper.matchHistoryAccount("alice");
        assertEquals("alipay", saved.loginType);
        final long hid = saved.alipayHid;
        assertTrue(hid != 0);

        // Picked from history on the first form, it keeps that type: find password only tells
        // where, and the login is saved as before.
        open(null);
        final ListAdapter adapter = fragment().mAccountInputView.getAdapter();
        // History now holds only the one alice entry.
        showDropDown(adapter, 1);
        adapter.getView(0, null, null).findViewById(R.id.name).performClick();
        mActivity.findViewById(R.id.loginFindPwd).performClick();
        // Runs the main looper so the dialog is showing before its message is read. For this
        // account, find password shows a message and starts no activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mActivity.getString(R.string.alimember_alipay_findpwd),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        // Logging in from the first form keeps the saved type and the same hid.
        loginAndWait("alice123");
        saved = SecurityGuardManagerWraper.matchHistoryAccount("alice");
        assertEquals("alipay", saved.loginType);
        assertEquals(hid, saved.alipayHid);

        // A degraded find password and no second account type hide both links.
        TaobaoAppProvider provider = (TaobaoAppProvider) DataProviderFactory.getDataProvider();
        // Both flags are set before open, so the new page is built with them and hides find
        // password and the switch.
        provider.setFindPWDDegrade(true);
        provider.setNeedAlipayLogin(false);
        open(null);
        assertEquals(View.GONE, mActivity.findViewById(R.id.loginFindPwd).getVisibility());
        assertEquals(View.GONE, mActivity.findViewById(R.id.switchLogin).getVisibility());
    }

    @Test
    public void ssoButtonFollowsPartner() throws Exception {
        // Registered before anything opens, so received holds every NETWORK_ERROR in this test.
        final List<String> received = listen("com.ali.user.sdk.login.NETWORK_ERROR");
        open(null);
        // No installed activity handles the SSO action yet, so the SSO area is gone.
        assertEquals(View.GONE, mActivity.findViewById(R.id.sso_container).getVisibility());

        ComponentName partner = new ComponentName("com.example.partner", "com.example.partner.Sso");
        // Registers a partner activity that answers SsoLogin.ACTION_TAO. A page opened after this
        // shows the SSO button.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(partner);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .addIntentFilterForActivity(partner, new IntentFilter(SsoLogin.ACTION_TAO));
        open(null);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.user_sso_v2_btn).getVisibility());
        mActivity.findViewById(R.id.user_sso_v2_btn).performClick();
        // The click starts the SSO action with an appKey extra.
        Intent launched = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(SsoLogin.ACTION_TAO, launched.getAction());
        assertNotNull(launched.getStringExtra("appKey"));

        // The partner is gone by the time of the click.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeActivity(partner);
        // The partner was removed after this page was built, and the click ends in one
        // NETWORK_ERROR broadcast.
        mActivity.findViewById(R.id.user_sso_v2_btn).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return received.size() == 1;
            }
        });
    }

    @Test
    public void tokenInParamLogsInAtOnce() throws Exception {
        // A LoginParam carrying a fresh SSO token from the gateway is passed as JSON under
        // key_loginParam. The page logs in with it as user 1001 and finishes, with no input from
        // the user.
        LoginParam param = new LoginParam();
        param.loginAccount = "alice";
        param.token = gateway.issueSsoToken("alice");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserLoginActivity.class);
        intent.putExtra("key_loginParam", JSON.toJSONString(param));
        mActivity = Robolectric.buildActivity(UserLoginActivity.class, intent).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mActivity.isFinishing();
            }
        });
        assertEquals("1001", Login.getUserId());
    }
}
