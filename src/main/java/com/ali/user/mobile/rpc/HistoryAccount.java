/*
 * Holds one remembered login account, with equality decided by user id plus the typed login name.
 */
package com.ali.user.mobile.rpc;

/**
 * 历史登录账号, stored as JSON inside LoginHistory.
 */
public class HistoryAccount {
    public String userInputName;
    public long userId;
    public String nick;
    public String headImg;
    public String loginType;
    public String tokenKey;
    public long alipayHid;
    public long loginTime;

    @Override
    public boolean equals(Object o) {
        // One entry per user id and login name.
        if (!(o instanceof HistoryAccount)) {
            return false;
        }
        HistoryAccount other = (HistoryAccount) o;
        // Two entries match only when both userId and userInputName agree, with two null names
        // counting as equal; a null argument fails the instanceof check.
        return userId == other.userId
            && (userInputName == null ? other.userInputName == null : userInputName.equals(other.userInputName));
    }

    @Override
    public int hashCode() {
        // Uses only userId, which equal entries share. The cast keeps the low 32 bits, so userId
        // 4294967297 hashes to 1.
        return (int) userId;
    }
}
