/*
 * Looks up resource ids by name at run time in the application's own package. getIdentifier
 * returns 0 when no resource of that type has the name.
 */
package com.ali.user.mobile.utils;

import android.content.Context;

import com.ali.user.mobile.app.dataprovider.DataProviderFactory;

/**
 * Resource ids by name.
 */
public class ResourceUtil {
    public static int getLayoutId(String name) {
        return getId(name, "layout");
    }

    public static int getViewId(String name) {
        return getId(name, "id");
    }

    private static int getId(String name, String type) {
        Context context = DataProviderFactory.getApplicationContext();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
