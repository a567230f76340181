// Stand-in for the SSO SDK's exception: a launch or result failure.
package com.taobao.android.sso.v2.launch.exception;

public class SSOException extends Exception {

    private static final long serialVersionUID = 1L;

    public SSOException(String message) {
        super(message);
    }
}
