package com.ali.user.mobile.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.taobao.windvane.extra.uc.WVUCWebView;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import com.ali.user.mobile.login.param.LoginParam;
import com.ali.user.mobile.login.ui.UserLoginActivity;
import com.ali.user.mobile.register.service.impl.UserRegisterServiceImpl;
import com.ali.user.mobile.register.ui.AliUserRegisterActivity;
import com.ali.user.mobile.register.ui.AliUserRegisterSetLoginPassword;
import com.ali.user.mobile.security.ui.R;
import com.alibaba.fastjson.JSON;
import com.taobao.login4android.Login;
import com.tmall.tmallos.LoginTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

public class WebPagesTest extends LoginTestBase {
    /**
     * Prefix of every register action link; the action name and its parameters are appended, e.g.
     * A + "login&loginId=...".
     */
    private static final String A = "aliusersdk://register?action=";

    private AliUserRegisterWebview page(boolean nick) {
        // The page gets a blank URL, token T and the nick flag; the last block of
        // registerPageActions is the one that sets the flag to true.
        Intent intent = new Intent().putExtra("UrlKey", "about:blank").putExtra("token", "T").putExtra("nick", nick);
        return Robolectric.buildActivity(AliUserRegisterWebview.class, intent).setup().get();
    }

    /**
     * Waits until the activity has started something, takes that intent off the queue and fails
     * unless it targets the expected class. Because the intent is removed, a second call waits for
     * the next one.
     */
    static Intent started(final Activity from, Class<?> expected) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static LoginParam loginParam(Intent intent) {
        // Pages pass login parameters as a JSON string under key_loginParam, and fastjson turns it
        // back into a LoginParam.
        return JSON.parseObject(intent.getStringExtra("key_loginParam"), LoginParam.class);
    }

    /**
     * Polls until the newest alert dialog shows exactly this message, so a dialog left from an
     * earlier step is not mistaken for it.
     */
    private static AlertDialog dialog(final String message) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && message.equals(shadowOf(d).getMessage().toString());
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void yes(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets work posted by the click, such as finishing the page, run
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WebChromeClient chrome(WVUCWebView view) {
        // The chrome client is registered on the core view inside the WVUCWebView, so progress and
        // title events are faked there.
        return shadowOf(view.getCoreView()).getWebChromeClient();
    }

    private static void back(Activity page) {
        page.findViewById(R.id.title_bar_back_button).performClick();
    }

    private static String title(Activity page) {
        return ((TextView) page.findViewById(R.id.title_bar_title)).getText().toString();
    }

    @Test
    public void htmlPage() throws Exception {
        String url = gateway.baseUrl() + "/help";
        Intent intent = new Intent().putExtra("url", url);
        HtmlActivity page = Robolectric.buildActivity(HtmlActivity.class, intent).setup().get();
        // The web view sits inside the relativeLayout_webview container and loads the url extra at
        // once.
        assertSame(page.findViewById(R.id.relativeLayout_webview), page.webView.getParent());
        assertEquals(url, page.webView.getUrl());
        // At 40 percent the bar is visible and shows 40; at 100 it hides.
        chrome(page.webView).onProgressChanged(page.webView.getCoreView(), 40);
        assertEquals(View.VISIBLE, page.mProgressBar.getVisibility());
        assertEquals(40, page.mProgressBar.getProgress());
        chrome(page.webView).onProgressChanged(page.webView.getCoreView(), 100);
        assertEquals(View.GONE, page.mProgressBar.getVisibility());

        String link = gateway.baseUrl() + "/findpwd";
        // The page handles an http link inside itself, so after the history is set up, back
        // returns to the first URL instead of closing the page.
        assertTrue(openInPage(page, link));
        shadowOf(page.webView.getCoreView()).pushEntryToHistory(url); // as if both were rendered
        shadowOf(page.webView.getCoreView()).pushEntryToHistory(link);
        back(page);
        assertEquals(url, page.webView.getUrl());
        assertFalse(page.isFinishing());
        // A mailto link goes to the system as an ACTION_VIEW intent, and the help page closes.
        assertTrue(openInPage(page, "mailto:help@example.com"));
        Intent view = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("mailto:help@example.com", view.getDataString());
        assertTrue(page.isFinishing());
        // A fresh page has no history, so back closes it.
        page = Robolectric.buildActivity(HtmlActivity.class, intent).setup().get();
        back(page);
        assertTrue(page.isFinishing());
    }

    @Test
    public void webViewPage() throws Exception {
        Intent intent = new Intent().putExtra("UrlKey", gateway.baseUrl() + "/help");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // The title bar shows the title the web content reports.
        chrome(page.mWebView).onReceivedTitle(page.mWebView.getCoreView(), "帮助");
        assertEquals("帮助", title(page));
        back(page);
        assertTrue(page.isFinishing());
        page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // The quit action closes the page with RESULT_CANCELED.
        assertTrue(openInPage(page, "aliusersdk://h5?action=quit"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
        assertTrue(page.isFinishing());
    }

    @Test
    public void registerPageActions() throws Exception {
        AliUserRegisterWebview page = page(false);
        // The login action decodes loginId (%40 becomes @) and opens the login screen with it as
        // the account.
        assertTrue(openInPage(page, A + "login&loginId=carol%40example.com"));
        assertEquals("carol@example.com", loginParam(started(page, UserLoginActivity.class)).loginAccount);

        assertTrue(openInPage(page, A + "openDialog&msg=hello"));
        dialog("hello");
        // A title parameter fixes the bar text, and a later title from the web content does not
        // replace it.
        assertTrue(openInPage(page, "aliusersdk://register?title=Terms"));
        chrome(page.mWebView).onReceivedTitle(page.mWebView.getCoreView(), "other");
        assertEquals("Terms", title(page));

        // Back on the register page first asks for confirmation, and the page closes after the
        // positive answer.
        back(page);
        yes(dialog(page.getString(R.string.webview_back_msg)));
        assertTrue(page.isFinishing());

        page = page(false);
        // The register action opens the native register screen again and closes the web view.
        assertTrue(openInPage(page, A + "register"));
        started(page, AliUserRegisterActivity.class);
        assertTrue(page.isFinishing());

        page = page(false);
        // This action closes the page with result code 908 instead of starting anything.
        assertTrue(openInPage(page, A + "registerAfterScroll"));
        assertEquals(908, shadowOf(page).getResultCode());
        assertTrue(page.isFinishing());

        page = page(true);
        // With nick set, the back button is hidden and the setNick link passes its token into the
        // login parameters.
        assertEquals(View.GONE, page.findViewById(R.id.title_bar_back_button).getVisibility());
        assertTrue(openInPage(page, "aliusersdk://register?setNick=true&loginId=alice&token=X1"));
        assertEquals("X1", loginParam(started(page, UserLoginActivity.class)).token);
    }

    @Test
    public void loginAfterRegisterLogsInAndClosesThePage() throws Exception {
        final AliUserRegisterWebview page = page(false);
        // The gateway issues the token for alice, so the login screen this opens can log in with
        // it; both that screen and the register page must finish.
        assertTrue(openInPage(page, A + "loginAfterRegister&loginId=alice&token=" + gateway.issueSsoToken("alice")));
        final UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class,
            started(page, UserLoginActivity.class)).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing() && page.isFinishing();
            }
        });
        // Alice's session carries user id 1001.
        assertEquals("1001", Login.getUserId());
    }

    @Test
    public void emailActivationAlerts() throws Exception {
        // Registering erin first lets the activation link pass, so the first open goes on to set
        // the password.
        UserRegisterServiceImpl.getInstance().register("erin@example.com");
        String link = gateway.activationUrl("erin@example.com");
        AliUserRegisterWebview page = page(false);
        assertTrue(openInPage(page, link));
        started(page, AliUserRegisterSetLoginPassword.class);

        page = page(false);
        // Opening the same link again brings the alert that the account is already active;
        // confirming it sends erin's address to the login screen and closes the page.
        assertTrue(openInPage(page, link));
        yes(dialog("该账户已激活，请直接登录"));
        assertEquals("erin@example.com", loginParam(started(page, UserLoginActivity.class)).loginAccount);
        assertTrue(page.isFinishing());

        page = page(false);
        // Appending a digit breaks the link, so the invalid-link alert shows and the page stays
        // open.
        assertTrue(openInPage(page, link + "0"));
        dialog("激活链接无效");
        assertFalse(page.isFinishing());
    }
}
