package com.tmall.tmallos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import gateway.LoginGateway;

/**
 * Starts the gateway stand-in on a free port and points the module at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LoginTestBase {
    protected LoginGateway gateway;

    @Before
    public void startGateway() {
        // Port 0 lets the system pick a free port. The base URL is read after start, so it names
        // the bound port.
        gateway = new LoginGateway(0);
        gateway.start();
        System.setProperty("login.gateway", gateway.baseUrl());
    }

    @After
    public void stopGateway() {
        gateway.stop();
        // The next test's application gets a fresh broadcast manager.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * Runs the main looper until the condition holds (background work finishes meanwhile).
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 10 s of wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idles each round so posted callbacks run, and sleeps so other threads can progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A final idle runs whatever the work that met the condition posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects the local broadcasts of the given actions.
     */
    protected static List<String> listen(String... actions) {
        // Filled as broadcasts are delivered during looper idles, so read it after waitFor.
        final List<String> received = new ArrayList<String>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    received.add(intent.getAction());
                }
            }, filter);
        return received;
    }

    /**
     * What a page does when it opens a link: the activity's web view client gets the URL.
     */
    protected static boolean openInPage(Activity activity, String url) {
        // Depth-first search takes the first WebView under the decor view. If there is none, the
        // next line throws.
        WebView webView = findWebView(activity.getWindow().getDecorView());
        // Returns the client's answer, where true means the page handled the link itself.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Hands the result a finished activity set back to the activity that started it.
     */
    protected static void returnResult(Activity started, Intent startIntent, Activity caller) {
        // Passes the started activity's result code and intent to the caller, as the framework
        // would on return.
        shadowOf(caller).receiveResult(startIntent, shadowOf(started).getResultCode(),
            shadowOf(started).getResultIntent());
    }
}
