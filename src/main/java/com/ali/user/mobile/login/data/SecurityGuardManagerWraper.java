/*
 * Keeps the login history as one JSON string in shared preferences, read and rewritten whole on
 * each change. Bound-account tokens go in the same file under prefixed keys. The history's
 * read-modify-write methods are synchronized on the class so they do not interleave, while lookups
 * parse a fresh copy on each call. The class also encrypts text with AES keyed by the host's app
 * key, and its page event hooks only write debug log lines.
 */
package com.ali.user.mobile.login.data;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import com.ali.user.mobile.app.dataprovider.DataProviderFactory;
import com.ali.user.mobile.log.AliUserLog;
import com.ali.user.mobile.rpc.HistoryAccount;
import com.ali.user.mobile.rpc.LoginHistory;
import com.ali.user.mobile.rpc.bind.MeizuBindAccount;
import com.alibaba.fastjson.JSON;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Local store of the login history and the bound accounts, the id encryption, and the page
 * events of the security component.
 */
public class SecurityGuardManagerWraper {
    private static final String TAG = "login.SecurityGuard";
    private static final String KEY_HISTORY = "history";
    private static final String BIND_PREFIX = "bind_";

    private static SharedPreferences prefs() {
        return DataProviderFactory.getApplicationContext().getSharedPreferences("aliuser_history", 0);
    }

    public static synchronized LoginHistory getLoginHistory() {
        // With nothing stored the text is null and the parse gives null, which the callers here
        // treat as no history.
        return JSON.parseObject(prefs().getString(KEY_HISTORY, null), LoginHistory.class);
    }

    public static List<HistoryAccount> getHistoryAccounts() {
        LoginHistory history = getLoginHistory();
        return history == null ? null : history.accountHistory;
    }

    private static void saveLoginHistory(LoginHistory history) {
        // apply writes to disk later, but reads in this process see the new value at once.
        prefs().edit().putString(KEY_HISTORY, JSON.toJSONString(history)).apply();
    }

    /**
     * Puts the account into the history (replacing an older entry of the same user)
     * and makes it the selected one.
     */
    public static synchronized void putLoginHistory(HistoryAccount account) {
        LoginHistory history = getLoginHistory();
        if (history == null) {
            history = new LoginHistory();
        }
        // The walk goes backwards so that removals do not shift entries still to be checked; every
        // entry of the same user is removed, not just the first.
        for (int i = history.accountHistory.size() - 1; i >= 0; i--) {
            if (history.accountHistory.get(i).userId == account.userId) {
                history.accountHistory.remove(i);
            }
        }
        history.accountHistory.add(account);
        // The newest entry is last and index points at it; for example, three entries after the
        // add give index 2.
        history.index = history.accountHistory.size() - 1;
        saveLoginHistory(history);
    }

    public static synchronized void removeHistoryAccount(HistoryAccount account) {
        LoginHistory history = getLoginHistory();
        // remove relies on the account's equals, and nothing is written when no entry was removed.
        // Afterwards the last entry is selected, and an emptied list gives index -1.
        if (history != null && history.accountHistory.remove(account)) {
            history.index = history.accountHistory.size() - 1;
            saveLoginHistory(history);
        }
    }

    public static HistoryAccount findHistoryAccount(long userId) {
        List<HistoryAccount> accounts = getHistoryAccounts();
        if (accounts != null) {
            for (HistoryAccount account : accounts) {
                // The first entry with that user id is returned.
                if (account.userId == userId) {
                    return account;
                }
            }
        }
        return null;
    }

    public static HistoryAccount matchHistoryAccount(String loginAccount) {
        List<HistoryAccount> accounts = getHistoryAccounts();
        if (accounts != null && !TextUtils.isEmpty(loginAccount)) {
            for (HistoryAccount account : accounts) {
                // The match is exact and case-sensitive on the name the user typed; a null or
                // empty input matches nothing.
                if (loginAccount.equals(account.userInputName)) {
                    return account;
                }
            }
        }
        return null;
    }

    public static void putBindAccount(MeizuBindAccount account) {
        // One token is kept per account id; binding again overwrites it.
        prefs().edit().putString(BIND_PREFIX + account.accountId, account.bindedToken).apply();
    }

    /**
     * The bound account of an account id, as a history account carrying the bound token.
     */
    public static HistoryAccount matchByAccountId(String accountId) {
        String token = prefs().getString(BIND_PREFIX + accountId, null);
        if (token == null) {
            return null;
        }
        // Only tokenKey is filled; the other fields keep their defaults.
        HistoryAccount account = new HistoryAccount();
        account.tokenKey = token;
        return account;
    }

    /**
     * AES/CBC with a random IV in front, keyed by the app key; Base64 (URL safe) text.
     */
    public static String staticSafeEncrypt(String text) throws Exception {
        byte[] iv = new byte[16];
        // A new random IV on each call makes equal texts encrypt differently.
        new SecureRandom().nextBytes(iv);
        // The key is the first 16 bytes of the app key's SHA-256, so AES-128, and it is the same
        // for every install with that app key.
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
            .digest(DataProviderFactory.getDataProvider().getAppkey().getBytes("UTF-8")), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(text.getBytes("UTF-8"));
        // The output is the IV followed by the ciphertext; a 5-byte text gives 16 + 16 = 32 bytes,
        // which become 44 Base64 characters.
        byte[] out = Arrays.copyOf(iv, iv.length + body.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        // URL_SAFE uses - and _ in place of + and /, and NO_WRAP keeps the text on one line.
        return Base64.encodeToString(out, Base64.NO_WRAP | Base64.URL_SAFE);
    }

    /**
     * This and the hooks below only log the page and control at debug level.
     */
    public static void initPage(String page) {
        AliUserLog.d(TAG, "initPage " + page);
    }

    public static void onControlClick(String page, String control) {
        AliUserLog.d(TAG, "click " + page + "/" + control);
    }

    public static void onFocusChange(View view, String page, String control) {
        AliUserLog.d(TAG, "focus " + page + "/" + control);
    }

    public static void onKeyDown(View view, String page, String control) {
        AliUserLog.d(TAG, "key " + page + "/" + control);
    }

    public static void onKeyPwdDown(EditText view, String page, String control) {
        AliUserLog.d(TAG, "pwd " + page + "/" + control);
    }

    public static void onTouchScreen(View view, String page, String control) {
        AliUserLog.d(TAG, "touch " + page + "/" + control);
    }
}
