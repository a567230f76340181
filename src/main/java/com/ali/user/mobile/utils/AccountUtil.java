/*
 * Masks an account name in one of three shapes, chosen in order: e-mail, a digit string of seven
 * or more, or anything else.
 */
package com.ali.user.mobile.utils;

import android.text.TextUtils;

/**
 * Masks account names for display.
 */
public class AccountUtil {
    public static String hideAccount(String account) {
        // Null, empty and one- or two-character names come back unchanged.
        if (TextUtils.isEmpty(account) || account.length() <= 2) {
            return account;
        }
        int at = account.indexOf('@');
        // An @ at index 0 is not treated as an e-mail and falls through to the later cases.
        if (at > 0) {
            // e.g. carol@example.com -> car***@example.com
            return account.substring(0, Math.min(3, at)) + "***" + account.substring(at);
        }
        if (account.length() >= 7 && TextUtils.isDigitsOnly(account)) {
            // e.g. 13800001234 -> 138****1234
            return account.substring(0, 3) + "****" + account.substring(account.length() - 4);
        }
        // e.g. alice -> a***e: only the first and last characters stay.
        return account.charAt(0) + "***" + account.charAt(account.length() - 1);
    }
}
