/*
 * Read access to the stored login session, plus a read-write count of cookie injections.
 */
package com.taobao.login4android.session;

public interface ISession {
    String getSid();

    String getUserId();

    String getNick();

    String getEcode();

    int getInjectCookieCount();

    void setInjectCookieCount(int count);
}
