package com.ali.user.mobile.common.api;

/**
 * Appearance switches a host may set through AliUserLogin.mAppreanceExtentions.
 */
public interface LoginApprearanceExtensions {
    /**
     * Null in AliUserLogin.mAppreanceExtentions until a host sets it.
     */
    boolean needFindPwd();

    boolean needHelp();

    boolean needLoginTitle();

    String getPasswordInputHint();

    String getLoginButtonText();
}
