/*
 * Stores token secrets by token key in shared preferences and signs text with a stored secret
 * using HMAC-SHA1, returning lowercase hex. A null key, a missing secret or any signing failure
 * surfaces as SecException.
 */
package com.ali.user.mobile.login.data;

import android.content.SharedPreferences;

import com.ali.user.mobile.app.dataprovider.DataProviderFactory;
import com.alibaba.wireless.security.open.SecException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps the device token secrets the gateway issued and signs with them (HMAC-SHA1, hex).
 */
public class AlibabaSecurityTokenService {

    private static SharedPreferences prefs() {
        return DataProviderFactory.getApplicationContext().getSharedPreferences("aliuser_token", 0);
    }

    public static void saveToken(String tokenKey, String secret) {
        prefs().edit().putString(tokenKey, secret).apply();
    }

    public static String sign(String tokenKey, String data) throws SecException {
        // A null key is never looked up and fails like a key with no stored secret.
        String secret = tokenKey == null ? null : prefs().getString(tokenKey, null);
        if (secret == null) {
            throw new SecException("no secret for token " + tokenKey);
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA1"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes("UTF-8"))) {
                // Each byte becomes two hex digits, so the 20-byte MAC gives 40 characters; a
                // negative byte such as -1 prints as ff.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // Encoding and crypto errors are wrapped with the cause kept.
            throw new SecException("sign failed", e);
        }
    }
}
