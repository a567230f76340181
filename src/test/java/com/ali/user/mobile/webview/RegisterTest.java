/*
 * Drives registration end to end through its screens. The account page hands off to the register
 * web view, a link opened in that page starts the set-password screen, and submitting a password
 * either leads on to the login screen or leaves the screen open with a toast. Each step builds the
 * next activity from the intent the previous one started, which WebPagesTest.started waits for and
 * checks. waitFor runs the main looper until background work settles.
 */
package com.ali.user.mobile.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.ali.user.mobile.login.ui.UserLoginActivity;
import com.ali.user.mobile.security.ui.R;
import com.ali.user.mobile.register.ui.AliUserRegisterActivity;
import com.ali.user.mobile.register.ui.AliUserRegisterSetLoginPassword;
import com.taobao.login4android.Login;
import com.tmall.tmallos.LoginTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

public class RegisterTest extends LoginTestBase {

    /**
     * Fills the field with the given id and then clicks the button, so the button's handler reads
     * the new text.
     */
    private static void submit(Activity page, int input, int button, String text) {
        ((EditText) page.findViewById(input)).setText(text);
        page.findViewById(button).performClick();
    }

    @Test
    public void emailRegistrationEndsLoggedIn() throws Exception {
        Activity start = Robolectric.buildActivity(AliUserRegisterActivity.class).setup().get();
        submit(start, R.id.registerAccountInput, R.id.registerButton, "dave@example.com");
        // An email account goes to the register web view with a URL that carries a register token,
        // and the same token also travels as its own extra, which is compared below.
        Intent web = WebPagesTest.started(start, AliUserRegisterWebview.class);
        assertTrue(web.getStringExtra("UrlKey").contains("/register?token="));

        Activity page = Robolectric.buildActivity(AliUserRegisterWebview.class, web).setup().get();
        // The activation link comes from the gateway, and the page's web view client must consume
        // it (return true) rather than load it.
        assertTrue(openInPage(page, gateway.activationUrl("dave@example.com")));
        Intent set = WebPagesTest.started(page, AliUserRegisterSetLoginPassword.class);
        // The token reaches the set-password intent unchanged from the web view intent.
        assertEquals(web.getStringExtra("token"), set.getStringExtra("token"));

        Activity password = Robolectric.buildActivity(AliUserRegisterSetLoginPassword.class, set).setup().get();
        // In this email path the set-password screen shows a dialog as soon as it opens.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        submit(password, R.id.registerPasswordInput, R.id.setPasswordButton, "dave1234");
        // Setting the password starts the login screen, which is built here so it can log in with
        // the new account; the wait ends once that screen finishes and the session is valid.
        final Activity login = Robolectric.buildActivity(UserLoginActivity.class,
            WebPagesTest.started(password, UserLoginActivity.class)).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing() && Login.checkSessionValid();
            }
        });
        assertEquals("dave@example.com", Login.session.getNick());
    }

    @Test
    public void mobileRegistrationContinuesOnThePage() throws Exception {
        Activity start = Robolectric.buildActivity(AliUserRegisterActivity.class).setup().get();
        // A phone-number account also opens the register web view, and the page then continues
        // through an aliusersdk link that carries mobileNo.
        submit(start, R.id.registerAccountInput, R.id.registerButton, "13900005678");
        Activity page = Robolectric.buildActivity(AliUserRegisterWebview.class,
            WebPagesTest.started(start, AliUserRegisterWebview.class)).setup().get();
        assertTrue(openInPage(page, "aliusersdk://register?action=continueRegister&mobileNo=13900005678"));
        Intent set = WebPagesTest.started(page, AliUserRegisterSetLoginPassword.class);
        // The number from the link is what reaches the set-password intent, under the mobileno
        // key.
        assertEquals("13900005678", set.getStringExtra("mobileno"));
        Activity password = Robolectric.buildActivity(AliUserRegisterSetLoginPassword.class, set).setup().get();
        // A three-character password is shorter than the length the toast names, so the screen
        // shows the toast and stays open instead of moving on.
        submit(password, R.id.registerPasswordInput, R.id.setPasswordButton, "123");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "密码长度不能少于6位".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(password.isFinishing());
    }
}
