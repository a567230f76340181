/*
 * Hands out per-install ids that are random UUIDs with the dashes removed, made on first request
 * and stored in shared preferences, so later calls return the same value.
 */
package com.ali.user.mobile.info;

import android.content.SharedPreferences;

import com.ali.user.mobile.app.dataprovider.DataProviderFactory;

import java.util.UUID;

/**
 * Device ids of this install, made once and kept.
 */
public class AppInfo {
    private static final AppInfo sInstance = new AppInfo();

    public static AppInfo getInstance() {
        return sInstance;
    }

    public String getApdid() {
        return getId("apdid");
    }

    public String getUmidToken() {
        return getId("umid");
    }

    /**
     * Synchronized so that two first calls cannot each make and store a different id.
     */
    private synchronized String getId(String key) {
        SharedPreferences sp = DataProviderFactory.getApplicationContext()
            .getSharedPreferences("aliuser_appinfo", 0);
        String id = sp.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(key, id).apply();
        }
        return id;
    }
}
