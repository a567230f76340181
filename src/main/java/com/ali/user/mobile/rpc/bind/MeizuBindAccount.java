package com.ali.user.mobile.rpc.bind;

/**
 * A bound account id and the token the gateway gave for it.
 */
public class MeizuBindAccount {
    public String accountId;
    public String bindedToken;

    /**
     * Stores both values as given. Null is accepted for either.
     */
    public MeizuBindAccount(String accountId, String bindedToken) {
        this.accountId = accountId;
        this.bindedToken = bindedToken;
    }
}
