/*
 * Static hooks a host sets for the login pages: the caller that takes over a successful login, and
 * the appearance switches. notifyLoginSuccess hands a login answer to that caller. Once the caller
 * reports back, it sends the local login-success broadcast that observer activities finish on.
 */
package com.ali.user.mobile.common.api;

import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.ali.user.mobile.app.dataprovider.DataProviderFactory;
import com.ali.user.mobile.login.NotifyFinishCaller;
import com.ali.user.mobile.login.OnLoginCaller;
import com.ali.user.mobile.rpc.login.model.MtopMloginServiceLoginResponseData;
import com.ali.user.mobile.utils.ReflectionHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * What a host sets for the login pages: its login caller and appearance.
 */
public class AliUserLogin {
    public static OnLoginCaller mLoginCaller;
    public static LoginApprearanceExtensions mAppreanceExtentions;

    /**
     * Hands a successful login to the login caller (by default login4android's, found by
     * reflection) and sends the SUCCESS broadcast once it is done.
     */
    public static void notifyLoginSuccess(MtopMloginServiceLoginResponseData data) {
        // With no caller set, a default one is built by reflection from the login controller
        // singleton and its inner TaobaoLoginCaller class, and it is kept for later calls.
        if (mLoginCaller == null) {
            try {
                Class<?> clazz = Class.forName("com.taobao.login4android.login.LoginController");
                Method method = clazz.getDeclaredMethod("getInstance");
                Object controller = ReflectionHelper.invokeMethod(clazz, method);
                Constructor<?> constructor = Class.forName(clazz.getName() + "$TaobaoLoginCaller")
                    .getDeclaredConstructor(clazz);
                // The inner class's constructor takes the outer controller as its argument and is
                // made accessible so that a non-public constructor can be called.
                constructor.setAccessible(true);
                mLoginCaller = (OnLoginCaller) constructor.newInstance(controller);
            } catch (Throwable e) {
                e.printStackTrace();
                // Any failure, such as an absent class, drops this notification: no caller runs
                // and no broadcast is sent.
                return;
            }
        }
        mLoginCaller.filterLogin(data, new NotifyFinishCaller() {
            @Override
            public void notifyPacelable(Parcelable parcelable) {
                // The parcelable is not passed on; the broadcast only signals that a login
                // finished.
                LocalBroadcastManager.getInstance(DataProviderFactory.getApplicationContext())
                    .sendBroadcast(new Intent("com.ali.user.sdk.login.SUCCESS"));
            }
        });
    }
}
