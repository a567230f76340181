package com.ali.user.mobile.login;

import android.os.Parcelable;

/**
 * Called by the login caller once it has handled a successful login.
 */
public interface NotifyFinishCaller {
    /**
     * Calling it makes AliUserLogin send the SUCCESS broadcast.
     */
    void notifyPacelable(Parcelable parcelable);
}
