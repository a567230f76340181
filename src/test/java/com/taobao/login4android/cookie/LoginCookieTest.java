/*
 * Verifies that after a successful login a signed vst cookie is written to every production domain
 * and later rewritten with a higher count. The test logs alice in through the login screen and
 * advances the main looper's clock to trigger each injection. checkCookies recomputes the
 * HMAC-SHA1 signature with the token secret stored for user 1001 and compares the signature and
 * the count with the cookie and the session.
 */
package com.taobao.login4android.cookie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;

import com.ali.user.mobile.login.data.SecurityGuardManagerWraper;
import com.ali.user.mobile.login.ui.UserLoginActivity;
import com.ali.user.mobile.security.ui.R;
import com.ali.user.mobile.ui.widget.AUAutoCompleteTextView;
import com.ali.user.mobile.ui.widget.AUPwdInputBox;
import com.taobao.login4android.Login;
import com.tmall.tmallos.LoginTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class LoginCookieTest extends LoginTestBase {

    private static String vst(String domain) {
        String cookie = CookieManager.getInstance().getCookie(domain);
        // Returns the text after vst= only when the domain's cookie string starts with it; a
        // missing cookie or a different first cookie gives null.
        return cookie == null || !cookie.startsWith("vst=") ? null : cookie.substring(4);
    }

    private static Callable<Boolean> countIs(final int count) {
        return new Callable<Boolean>() {
            public Boolean call() {
                String vst = vst(".taobao.com");
                // The cookie value is signature&count&third part, so index 1 holds the injection
                // count.
                return vst != null && vst.split("&")[1].equals(String.valueOf(count));
            }
        };
    }

    /** Checks the cookie of every production domain and returns its count. */
    private static int checkCookies() throws Exception {
        // Every domain must carry the same value, so the first one is parsed here and the rest are
        // compared with it below.
        String value = vst(CookieRunnable.insertUrls[0]);
        String[] parts = value.split("&");
        // The signing key is the secret saved in the aliuser_token preferences under the token key
        // of account 1001's history entry.
        String tokenKey = SecurityGuardManagerWraper.findHistoryAccount(1001).tokenKey;
        String secret = RuntimeEnvironment.getApplication().getSharedPreferences("aliuser_token", 0)
            .getString(tokenKey, null);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA1"));
        StringBuilder hex = new StringBuilder();
        // The signed text joins 60000001, the count, the session id, the user id 1001 and the
        // cookie's third part with no separators; the result is hex-encoded as two lowercase
        // digits per byte.
        for (byte b : mac.doFinal(("60000001" + parts[1] + Login.getSid() + "1001" + parts[2]).getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        assertEquals(hex.toString(), parts[0]);
        for (String domain : CookieRunnable.insertUrls) {
            assertEquals(value, vst(domain));
        }
        int count = Integer.parseInt(parts[1]);
        // The count in the cookie must match the session's own inject count.
        assertEquals(count, Login.session.getInjectCookieCount());
        return count;
    }

    @Test
    public void loginInjectsSignedCookieEveryQuarterHour() throws Exception {
        final UserLoginActivity page = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        ((AUAutoCompleteTextView) page.findViewById(R.id.userAccountInput)).getInputView().setText("alice");
        ((AUPwdInputBox) page.findViewById(R.id.userPasswordInput)).getEtContent().setText("alice123");
        page.findViewById(R.id.loginButton).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return page.isFinishing();
            }
        });
        // Login alone writes no cookie yet.
        assertNull(vst(".taobao.com"));

        // Advancing the main looper by five seconds lets the first injection run.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return vst(".taobao.com") != null;
            }
        });
        int count = checkCookies();

        // After fifteen more minutes the cookie is rewritten with the count raised by one and a
        // matching signature.
        shadowOf(Looper.getMainLooper()).idleFor(15, TimeUnit.MINUTES);
        waitFor(countIs(count + 1));
        checkCookies();
    }
}
