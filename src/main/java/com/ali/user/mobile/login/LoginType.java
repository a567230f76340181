package com.ali.user.mobile.login;

/**
 * Account types the login pages know.
 */
public enum LoginType {
    TAOBAO_ACCOUNT("taobao"), ALIPAY_ACCOUNT("alipay");

    private final String mType;

    LoginType(String type) {
        mType = type;
    }

    /**
     * The lower-case tag, for example "alipay" for ALIPAY_ACCOUNT.
     */
    public String getType() {
        return mType;
    }
}
