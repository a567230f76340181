/*
 * Tests the request proxy, which runs a remote call through IRemoteInvoker only with a valid
 * session and shows the login screen first when there is none. The fake invoker records each
 * params string and response processor without answering, so tests count calls, check signatures
 * and feed responses back through the stored processors. assertSigned rebuilds the HMAC-SHA256
 * signature over the sorted parameters plus the session ecode. The cases cover logging in before
 * the first call, a failed then a successful login, cancelling the login screen, and a session
 * error that leads to one re-login and retry but not a second.
 */
package com.taobao.login4android.requestProxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import com.ali.user.mobile.app.dataprovider.DataProviderFactory;
import com.ali.user.mobile.app.login.dataprovider.TaobaoAppProvider;
import com.ali.user.mobile.login.ui.UserLoginActivity;
import com.ali.user.mobile.security.ui.R;
import com.ali.user.mobile.ui.widget.AUAutoCompleteTextView;
import com.ali.user.mobile.ui.widget.AUPwdInputBox;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taobao.login4android.Login;
import com.taobao.login4android.session.SessionManager;
import com.tmall.tmallos.LoginTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class LoginRequestProxyTest extends LoginTestBase {
    /**
     * Both lists are synchronized wrappers; the invoker appends to them while the test polls and
     * reads them.
     */
    private final List<String> mParams = Collections.synchronizedList(new ArrayList<String>());
    private final List<IRemoteResponseProcessor> mProcessors =
        Collections.synchronizedList(new ArrayList<IRemoteResponseProcessor>());
    private final List<String> mErrors = new ArrayList<String>();

    /**
     * The invoker never replies; a test answers a call by calling processResponse on the processor
     * it stored.
     */
    private final IRemoteInvoker mInvoker = new IRemoteInvoker() {
        @Override
        public void invoke(String params, IRemoteResponseProcessor processor, IRemoteErrorCallback callback) {
            mProcessors.add(processor);
            mParams.add(params);
        }
    };
    /**
     * Each reported error adds one entry, so mErrors.size() counts onError calls.
     */
    private final IRemoteErrorCallback mCallback = new IRemoteErrorCallback() {
        @Override
        public void onError(Object... arrays) {
            mErrors.add("error");
        }
    };

    @Before
    public void giveDeviceId() {
        // Robolectric has no ANDROID_ID; a device has one.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "d1");
        // The proxy reads its data provider from the factory, here a TaobaoAppProvider over the
        // test application.
        DataProviderFactory.setDataProvider(new TaobaoAppProvider(RuntimeEnvironment.getApplication()));
    }

    private void call() {
        // Each call goes through a new proxy instance with the recording invoker and callback.
        LoginRequestProxy.newInstance().invoke(mInvoker, mCallback, 3000, true, null);
    }

    private Callable<Boolean> invoked(final int times) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return mParams.size() == times;
            }
        };
    }

    /** Opens the login page the proxy started and returns it. */
    private UserLoginActivity loginPage() throws Exception {
        // The proxy starts the login screen from the application context, so the intent is taken
        // from the application's queue rather than an activity's.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        });
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UserLoginActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(UserLoginActivity.class, intent).setup().get();
    }

    private static void logIn(Activity page) throws Exception {
        logIn(page, "alice123");
    }

    /**
     * Waits until the login button exists, then types alice and the given password and clicks the
     * button.
     */
    private static void logIn(final Activity page, String pwd) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return page.findViewById(R.id.loginButton) != null;
            }
        });
        ((AUAutoCompleteTextView) page.findViewById(R.id.userAccountInput)).getInputView().setText("alice");
        EditText password = ((AUPwdInputBox) page.findViewById(R.id.userPasswordInput)).getEtContent();
        password.setText(pwd);
        page.findViewById(R.id.loginButton).performClick();
    }

    private static void assertSigned(String json) throws Exception {
        // The TreeMap sorts the parameters by key, which is the order they are joined in for
        // signing.
        Map<String, String> params = new TreeMap<String, String>(
            new Gson().<Map<String, String>>fromJson(json, new TypeToken<Map<String, String>>() { }.getType()));
        // The sign is left out of the signed text, and the session's ecode is put in, replacing
        // any sent value. For {sid=S, deviceId=d1} with ecode E the text is
        // deviceId=d1&ecode=E&sid=S.
        String sign = params.remove("sign");
        SessionManager session = SessionManager.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(session.getSid(), params.get("sid"));
        assertEquals("d1", params.get("deviceId"));
        params.put("ecode", session.getEcode());
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            text.append(text.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        // The HMAC key is the fixed string 60000001&mtop-secret, and the digest is compared as
        // lowercase hex.
        mac.init(new SecretKeySpec(("60000001&mtop-secret").getBytes("UTF-8"), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.toString().getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        assertEquals(hex.toString(), sign);
    }

    @Test
    public void callWithoutSessionLogsInFirstThenSignsWithTheSession() throws Exception {
        call();
        UserLoginActivity page = loginPage();
        // Nothing reaches the invoker before the user has logged in.
        assertTrue(mParams.isEmpty());
        logIn(page);
        // The pending call runs once the login succeeds and is signed with the new session.
        waitFor(invoked(1));
        assertTrue(Login.checkSessionValid());
        assertSigned(mParams.get(0));

        // With the session the next call goes straight to the invoker.
        call();
        waitFor(invoked(2));
        assertSigned(mParams.get(1));
        // The second call starts no login screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        assertTrue(mErrors.isEmpty());
    }

    @Test
    public void wrongThenRightPasswordRunsTheCallOnce() throws Exception {
        // The FAIL broadcast marks the wrong-password attempt; the same login screen takes the
        // second try, and the call still runs exactly once.
        final List<String> failed = listen("com.ali.user.sdk.login.FAIL");
        call();
        UserLoginActivity page = loginPage();
        logIn(page, "wrong");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return failed.size() == 1;
            }
        });
        logIn(page, "alice123");
        waitFor(invoked(1));
        assertTrue(mErrors.isEmpty());
    }

    @Test
    public void cancellingTheLoginPageReportsAnError() throws Exception {
        call();
        // Leaving the login screen through its back button reports one error, and the call never
        // reaches the invoker.
        loginPage().findViewById(R.id.title_bar_back_button).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mErrors.size() == 1;
            }
        });
        assertTrue(mParams.isEmpty());
    }

    @Test
    public void sessionErrorLogsInOnceAndRetries() throws Exception {
        // Logs in directly first, so the call goes out at once.
        logIn(Robolectric.buildActivity(UserLoginActivity.class).setup().get());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Login.checkSessionValid();
            }
        });
        call();
        waitFor(invoked(1));

        Object[] sessionErrors = {"ERR_SID_INVALID"};
        // Answering the first call with ERR_SID_INVALID makes the proxy start the login screen
        // again, and after that login the call is sent a second time.
        mProcessors.get(0).processResponse("ERR_SID_INVALID", sessionErrors, mCallback);
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        logIn(Robolectric.buildActivity(UserLoginActivity.class).setup().get());
        waitFor(invoked(2));
        assertTrue(mErrors.isEmpty());

        // Only once: a second session error is reported.
        mProcessors.get(1).processResponse("ERR_SID_INVALID", sessionErrors, mCallback);
        assertEquals(1, mErrors.size());
        assertEquals(2, mParams.size());
    }
}
