package com.ali.user.mobile.login.filter;

import android.graphics.drawable.Drawable;

import com.ali.user.mobile.rpc.login.model.MtopMloginServiceLoginResponseData;

/**
 * What a login page does with the outcome of LoginBusiness.
 */
public interface LoginResultFilter {
    /**
     * reuseAccessToken is passed through as given; the implementations shown here do not read it.
     */
    void onSuccess(MtopMloginServiceLoginResponseData data, boolean reuseAccessToken);

    void onError(MtopMloginServiceLoginResponseData data);

    /**
     * Both forms shown here clear the password field on this call.
     */
    void onPwdError();

    void onCheckCodeRefresh(Drawable checkCodeImgDrawable);

    void onResetCheckCode();
}
