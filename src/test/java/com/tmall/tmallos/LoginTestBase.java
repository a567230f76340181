package com.tmall.tmallos;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        gateway = new LoginGateway(0);
        gateway.start();
        System.setProperty("login.gateway", gateway.baseUrl());
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    /**
     * Runs the main looper until the condition holds (background work finishes meanwhile).
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
