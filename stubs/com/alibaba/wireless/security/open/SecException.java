// Stand-in for the security SDK's exception.
package com.alibaba.wireless.security.open;

public class SecException extends Exception {

    private static final long serialVersionUID = 1L;

    public SecException(String message, Throwable cause) {
        super(message, cause);
    }

    public SecException(String message) {
        super(message);
    }
}
