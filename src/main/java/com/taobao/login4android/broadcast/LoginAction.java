package com.taobao.login4android.broadcast;

/**
 * Login notifications; the broadcast action is the constant's name.
 */
public enum LoginAction {
    /**
     * Renaming a constant changes its broadcast action and breaks receivers listening for the old
     * name.
     */
    NOTIFY_LOGIN_SUCCESS, NOTIFY_LOGIN_FAILED, NOTIFY_LOGIN_CANCEL
}
