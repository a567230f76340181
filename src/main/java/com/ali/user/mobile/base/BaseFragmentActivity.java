/*
 * Base activity of the login module, holding one ActivityUIHelper that its fragments share. When a
 * subclass sets isLoginObserver before this onCreate runs, the activity registers for the local
 * login-success broadcast and finishes when it arrives. onDestroy unregisters the receiver and
 * closes any open dialogs. The activity also routes the H5 check result to its visible fragments
 * and offers a cancel path that finishes and broadcasts a login cancel.
 */
package com.ali.user.mobile.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.taobao.login4android.broadcast.LoginAction;
import com.taobao.login4android.broadcast.LoginBroadcastHelper;

/**
 * Base of the login module's activities: one UI helper per activity and, for login observers,
 * finishing once a login succeeds.
 */
public class BaseFragmentActivity extends FragmentActivity {
    public final ActivityUIHelper mActivityHelper = new ActivityUIHelper(this);
    /**
     * Read only in onCreate, so it must be set before super.onCreate is called; setting it later
     * has no effect.
     */
    public boolean isLoginObserver;
    private BroadcastReceiver mLoginReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isLoginObserver) {
            mLoginReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any local login success closes this page, including one sent for another
                    // activity of the module.
                    finish();
                }
            };
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mLoginReceiver,
                new IntentFilter("com.ali.user.sdk.login.SUCCESS"));
        }
    }

    @Override
    protected void onDestroy() {
        // Only observers registered a receiver, so others skip the unregister.
        if (mLoginReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mLoginReceiver);
        }
        // Closes the alert and the progress dialog before the window goes away.
        mActivityHelper.dismissAlertDialog();
        super.onDestroy();
    }

    /**
     * Leaves the login without logging in.
     */
    public void finishCurrentAndNotify() {
        finish();
        LoginBroadcastHelper.sendLoginBroadcast(getApplicationContext(), LoginAction.NOTIFY_LOGIN_CANCEL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The H5 check (0x101) is started for the activity, so its result is handed to the login
        // fragment shown.
        if (requestCode == 0x101 && getSupportFragmentManager().getFragments() != null) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                // The list may hold null entries, and only visible fragments get the result.
                if (fragment != null && fragment.isVisible()) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    public void alert(String title, String msg, String positive, DialogInterface.OnClickListener positiveListener,
                      String negative, DialogInterface.OnClickListener negativeListener) {
        mActivityHelper.alert(title, msg, positive, positiveListener, negative, negativeListener);
    }

    public void showProgress(String msg) {
        mActivityHelper.showProgress(msg);
    }

    public void dismissAlertDialog() {
        mActivityHelper.dismissAlertDialog();
    }

    public void toast(String msg, int duration) {
        mActivityHelper.toast(msg, duration);
    }
}
