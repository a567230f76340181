package com.ali.user.mobile.ui.widget;

import android.support.v4.app.Fragment;

/**
 * Hook for a host app to customise widgets; subclass and assign {@link #widgetExtension}.
 */
public class WidgetExtension {

    public static WidgetExtension widgetExtension;

    // A fragment replacing the Alipay login page, or null for the default one
    public Fragment getFullyCustomizeAlipayFragment() {
        return null;
    }
}
