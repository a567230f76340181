/*
 * Adds the fragment that WidgetExtension.widgetExtension supplies on top of loginContainer with
 * the tag aliuser_alipay_login, without removing what is already there, and commits even after
 * state was saved.
 */
package com.ali.user.mobile.login.ui.helper;

import android.support.v4.app.FragmentManager;

import com.ali.user.mobile.security.ui.R;
import com.ali.user.mobile.ui.widget.WidgetExtension;

/**
 * Shows the host's own fragment for the other account type.
 */
public class FragmentHelper {
    public static void switchAlipayCustom(FragmentManager fragmentManager) {
        fragmentManager.beginTransaction().add(R.id.loginContainer,
            WidgetExtension.widgetExtension.getFullyCustomizeAlipayFragment(), "aliuser_alipay_login")
            .commitAllowingStateLoss();
    }
}
