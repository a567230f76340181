/*
 * Sends and listens for LoginAction values through LocalBroadcastManager, so the intents stay
 * inside the process. Each intent carries only its action string and no extras.
 */
package com.taobao.login4android.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Sends and receives the LoginAction notifications inside the app.
 */
public class LoginBroadcastHelper {

    public static void sendLoginBroadcast(Context context, LoginAction action) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action.name()));
    }

    public static void registerLoginReceiver(Context context, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        // One filter holds every LoginAction, so a registered receiver gets success, failure and
        // cancel alike and must branch on getAction.
        for (LoginAction action : LoginAction.values()) {
            filter.addAction(action.name());
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /**
     * Takes the same receiver instance that was registered.
     */
    public static void unregisterLoginReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }
}
