/*
 * Robolectric tests of account binding through AliUserBind: aso either returns tokens for an
 * account that is already bound or, when UI is allowed, starts BindActivity so the user can log in
 * and bind. The aso helper turns the asynchronous callback into a return value. bind fills in and
 * submits a BindActivity built from the intent that aso started. Stored bindings are read through
 * SecurityGuardManagerWraper, and each test uses its own account id, m1 to m6. Two tests change
 * the gateway: one runs a local HTTP server with canned replies, the other stops the shared
 * gateway.
 */
package com.ali.user.mobile.login.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.ali.user.mobile.common.api.AliUserBind;
import com.ali.user.mobile.common.api.CustomCallback;
import com.ali.user.mobile.login.data.SecurityGuardManagerWraper;
import com.ali.user.mobile.rpc.bind.AsoBindRes;
import com.ali.user.mobile.rpc.bind.MeizuBindAccount;
import com.ali.user.mobile.security.ui.R;
import com.taobao.login4android.Login;
import com.tmall.tmallos.LoginTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class BindTest extends LoginTestBase {
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Starts aso, with or without UI as the flag says, then blocks in waitFor until the callback
     * has stored a result. The AtomicReference carries the result from the callback to this
     * thread. Only a non-null result ends the wait.
     */
    private AsoBindRes aso(String accountId, boolean ui) throws Exception {
        final AtomicReference<AsoBindRes> holder = new AtomicReference<AsoBindRes>();
        CustomCallback<AsoBindRes> callback = new CustomCallback<AsoBindRes>() {
            public void result(AsoBindRes res) {
                holder.set(res);
            }
        };
        if (ui) {
            new AliUserBind().aso(mApp, accountId, callback);
        } else {
            new AliUserBind().asoWithoutUi(mApp, accountId, callback);
        }
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return holder.get() != null;
            }
        });
        return holder.get();
    }

    /**
     * Builds BindActivity from the given intent, types the account and password, and presses bind.
     * It returns at once, so callers wait for the outcome themselves.
     */
    private BindActivity bind(Intent page, String account, String password) {
        BindActivity activity = Robolectric.buildActivity(BindActivity.class, page).setup().get();
        ((EditText) activity.findViewById(R.id.bindAccountInput)).setText(account);
        ((EditText) activity.findViewById(R.id.bindPasswordInput)).setText(password);
        activity.findViewById(R.id.bindButton).performClick();
        return activity;
    }

    @Test
    public void bindThenAsoSucceeds() throws Exception {
        // Nothing is bound to m1 yet, so aso fails and starts BindActivity with the need-bind flag
        // and the account id as extras.
        AsoBindRes res = aso("m1", true);
        assertFalse(res.success);
        Intent page = shadowOf(mApp).getNextStartedActivity();
        assertEquals(BindActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getBooleanExtra("aliusersdk_isNeedBind", false));
        assertEquals("m1", page.getStringExtra("aliusersdk_accountId"));

        // The bind logs in: session, both success broadcasts, progress gone, page closed.
        List<String> received = listen("com.ali.user.sdk.login.SUCCESS", "NOTIFY_LOGIN_SUCCESS");
        final BindActivity activity = bind(page, "alice", "alice123");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertNotNull(SecurityGuardManagerWraper.matchByAccountId("m1"));
        assertTrue(Login.checkSessionValid());
        assertEquals(2, received.size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Once bound, aso answers with sid and tokens and opens no page. getNextStartedActivity
        // consumes each start, so null means nothing new was started.
        res = aso("m1", true);
        assertTrue(res.success);
        assertNotNull(res.sid);
        assertNotNull(res.havanaSsoToken);
        assertNotNull(res.autoLoginToken);
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsMessage() throws Exception {
        aso("m2", true);
        final List<String> received = listen("com.ali.user.sdk.login.FAIL");
        bind(shadowOf(mApp).getNextStartedActivity(), "alice", "wrong");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return received.size() == 1;
            }
        });
        assertEquals("登录密码错误", ShadowToast.getTextOfLatestToast());
        // A failed bind stores nothing for m2.
        assertNull(SecurityGuardManagerWraper.matchByAccountId("m2"));
    }

    @Test
    public void staleBindingOpensPageWithNick() throws Exception {
        aso("m3", true);
        bind(shadowOf(mApp).getNextStartedActivity(), "alice", "alice123");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return SecurityGuardManagerWraper.matchByAccountId("m3") != null;
            }
        });
        // Replaces the stored binding for m3 with one whose tokenKey is stale, the value the later
        // wait checks against.
        SecurityGuardManagerWraper.putBindAccount(new MeizuBindAccount("m3", "stale"));

        // aso now answers with code 13033 and starts the page again, this time without the
        // need-bind flag. The default of true makes the check fail if the extra is missing.
        assertEquals(13033, aso("m3", true).code);
        Intent page = shadowOf(mApp).getNextStartedActivity();
        assertFalse(page.getBooleanExtra("aliusersdk_isNeedBind", true));
        BindActivity activity = Robolectric.buildActivity(BindActivity.class, page).setup().get();
        // The page opens with the nick Alice already in the account field, so only the password is
        // typed.
        assertEquals("Alice", ((EditText) activity.findViewById(R.id.bindAccountInput)).getText().toString());

        // Binding again with the offered nick renews the stored token.
        ((EditText) activity.findViewById(R.id.bindPasswordInput)).setText("alice123");
        activity.findViewById(R.id.bindButton).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !"stale".equals(SecurityGuardManagerWraper.matchByAccountId("m3").tokenKey);
            }
        });
        // After the token is renewed, even the no-UI path succeeds.
        assertTrue(aso("m3", false).success);
    }

    @Test
    public void withoutUiNeverOpensPage() throws Exception {
        // Without UI, an unbound account only fails with the message asserted below, and no page
        // is started.
        AsoBindRes res = aso("m4", false);
        assertFalse(res.success);
        assertEquals("绑定失败", res.msg);
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void successWithoutSessionFails() throws Exception {
        // Answers each API with the reply set for it.
        final Map<String, String> replies = new ConcurrentHashMap<String, String>();
        // Port 0 lets the system pick a free port, which is read back below to build the gateway
        // address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // Drops the five-character /api/ prefix to find the reply, so /api/asoTryBind
                // looks up asoTryBind.
                byte[] body = replies.get(ex.getRequestURI().getPath().substring(5)).getBytes("UTF-8");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        server.start();
        // The requests in the try block are expected to reach this server through the
        // login.gateway property.
        System.setProperty("login.gateway", "http://127.0.0.1:" + server.getAddress().getPort());
        // The data string stops right after the sid key, so it is not valid JSON.
        String unparsable = "{\"actionType\":\"SUCCESS\",\"returnValue\":{\"data\":\"{\\\"sid\\\":\"}}";
        try {
            // aso: SUCCESS without returnValue, without data, and with data that does not parse.
            for (String text : new String[] {"{\"actionType\":\"SUCCESS\"}",
                    "{\"actionType\":\"SUCCESS\",\"returnValue\":{}}", unparsable}) {
                replies.put("asoTryBind", text);
                AsoBindRes res = aso("m6", false);
                // The reply text is the assertion message, so a failure names which of the three
                // cases broke.
                assertFalse(text, res.success);
                assertNull(res.sid);
            }

            // bind: data that does not parse fails; no returnValue goes on with the login.
            Intent page = new Intent(mApp, BindActivity.class).putExtra("aliusersdk_accountId", "m6");
            final List<String> received = listen("com.ali.user.sdk.login.FAIL");
            // Both binds share this condition. received is cleared between them so that each wait
            // sees exactly one FAIL.
            Callable<Boolean> failed = new Callable<Boolean>() {
                public Boolean call() {
                    return received.size() == 1;
                }
            };
            replies.put("asoBindAndLogin", unparsable);
            bind(page, "alice", "alice123");
            waitFor(failed);
            received.clear();
            // The login reply is a FAIL with code 1001, and its message is what the toast must
            // show.
            replies.put("asoBindAndLogin", "{\"actionType\":\"SUCCESS\"}");
            replies.put("login", "{\"code\":1001,\"actionType\":\"FAIL\",\"message\":\"登录密码错误\"}");
            bind(page, "alice", "alice123");
            waitFor(failed);
            assertEquals("登录密码错误", ShadowToast.getTextOfLatestToast());
            assertNull(SecurityGuardManagerWraper.matchByAccountId("m6"));
        } finally {
            // Stops the local server with no delay, even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void noAnswerFails() throws Exception {
        // With the shared gateway stopped, aso gets no answer and fails with the message asserted
        // below, and no page is started.
        gateway.stop();
        AsoBindRes res = aso("m5", true);
        assertFalse(res.success);
        assertEquals("免登失败", res.msg);
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }
}
