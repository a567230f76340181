package com.ali.user.mobile.ui.widget;

import android.support.v4.app.Fragment;

/**
 * Hook for a host app to customise widgets; subclass and assign {@link #widgetExtension}.
 */
public class WidgetExtension {

    /**
     * Null until the host assigns a subclass; the base class only returns defaults.
     */
    public static WidgetExtension widgetExtension;

    // A fragment replacing the default login page of the other account type, or null
    public Fragment getFullyCustomizeAlipayFragment() {
        return null;
    }
}
