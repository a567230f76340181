package com.ali.user.mobile.app.dataprovider;

import android.content.Context;

/**
 * Holds the application context and the host's data provider; set once at start.
 */
public class DataProviderFactory {
    private static Context sContext;
    private static IDataProvider sDataProvider;

    /**
     * Keeps the application context rather than the given one; a null context throws here.
     */
    public static void setApplicationContext(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * Null until setApplicationContext has run.
     */
    public static Context getApplicationContext() {
        return sContext;
    }

    public static void setDataProvider(IDataProvider provider) {
        sDataProvider = provider;
    }

    public static IDataProvider getDataProvider() {
        return sDataProvider;
    }
}
