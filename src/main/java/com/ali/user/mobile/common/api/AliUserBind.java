/*
 * Runs a background account bind attempt for an account id and reports an AsoBindRes to the
 * caller's callback. aso and asoWithoutUi each queue a new AsoBindRunnable on the shared
 * BackgroundExecutor pool, so both return at once and the callback fires later on a pool thread.
 * The runnable fills a LoginParam from any stored history account and calls the login service. It
 * then maps the reply to one of three outcomes: success with session tokens, opening BindActivity
 * when the server reports a bound or unbound account and UI is allowed, or failure.
 */
package com.ali.user.mobile.common.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ali.user.mobile.login.data.SecurityGuardManagerWraper;
import com.ali.user.mobile.login.param.LoginParam;
import com.ali.user.mobile.login.service.impl.UserLoginServiceImpl;
import com.ali.user.mobile.login.ui.BindActivity;
import com.ali.user.mobile.rpc.HistoryAccount;
import com.ali.user.mobile.rpc.bind.AsoBindRes;
import com.ali.user.mobile.rpc.bind.MtopMloginServiceTryBindLoginResponseData;
import com.ali.user.mobile.utils.SDKExceptionHelper;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.taobao.login4android.login.AliUserResponseData;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AliUserBind {
    /**
     * One static executor shared by all AliUserBind instances; it starts as a cached pool that
     * creates threads on demand and reuses idle ones.
     */
    static class BackgroundExecutor {
        private static Executor executor = Executors.newCachedThreadPool();

        /**
         * @param runnable a runnable to execute
         */
        public static void execute(Runnable runnable) {
            executor.execute(runnable);
        }

        /**
         * @param executor the executor to set
         */
        public static void setExecutor(Executor executor) {
            // Replaces the executor for every later execute call; runnables already submitted stay
            // with the old executor.
            BackgroundExecutor.executor = executor;
        }
    }

    /**
     * Holds one request's inputs and its reply; each aso or asoWithoutUi call builds a new
     * instance, so these fields are not shared between requests.
     */
    private class AsoBindRunnable implements Runnable {

        private CustomCallback<AsoBindRes> bindCallback;
        private Context context;
        private String accountId;
        /**
         * When false, the bound and unbound codes fall through to the plain failure branch and no
         * page opens.
         */
        private Boolean isNeedUi;
        private AliUserResponseData data;
        private MtopMloginServiceTryBindLoginResponseData asoBindRes;

        public AsoBindRunnable(Context context, String accountId, CustomCallback<AsoBindRes> callback,
                Boolean isNeedUi) {
            this.bindCallback = callback;
            this.context = context;
            this.accountId = accountId;
            this.isNeedUi = isNeedUi;
        }

        @Override
        public void run() {

            AsoBindRes res = new AsoBindRes();
            try {
                LoginParam param = new LoginParam();
                param.accountId = accountId;
                // When a saved account with this id exists, its token key and user id go into the
                // request; otherwise the request carries only the account id.
                HistoryAccount account = SecurityGuardManagerWraper.matchByAccountId(accountId);
                if (account != null) {
                    param.deviceTokenKey = account.tokenKey;
                    param.havanaId = account.userId;
                }
                asoBindRes = asoBind(accountId, param);

                if (asoBindRes == null) {
                    res.success = false;
                    res.msg = "免登失败";
                }
                else {
                    String actionType = asoBindRes.actionType;

                    try {
                        // actionType is checked before code, so a SUCCESS reply never opens the
                        // bind page, whatever its code.
                        if ("SUCCESS".equals(actionType)) {
                            // If returnValue or its data is null, data stays null and the next
                            // lines throw; success is set only once the tokens are read, so a
                            // reply without them or that fails to parse reports a failure.
                            if (asoBindRes.returnValue.data != null) {
                                data = JSON.parseObject(asoBindRes.returnValue.data,
                                    AliUserResponseData.class);
                            }
                            res.sid = data.sid;
                            res.havanaSsoToken = data.havanaSsoToken;
                            res.autoLoginToken = data.autoLoginToken;
                            res.success = true;
                            res.msg = "绑定成功";
                        }
                        else if (HAS_BOUND == asoBindRes.code && isNeedUi) {
                            if (asoBindRes.returnValue != null) {
                                openBindPage(context, false, accountId,
                                    asoBindRes.returnValue.taobaoNick, bindCallback);
                            }
                            else {
                                openBindPage(context, true, accountId, null, bindCallback);
                            }
                            res.success = false;
                            res.msg = "绑定的账号，弹出页面";
                            res.code = HAS_BOUND;
                        }
                        else if (HAS_NOT_BIND == asoBindRes.code && isNeedUi) {
                            openBindPage(context, true, accountId, null, bindCallback);
                            res.success = false;
                            res.msg = "没有绑定的账号，弹出页面";
                            res.code = HAS_NOT_BIND;
                        }
                        else {
                            res.success = false;
                            res.msg = "绑定失败";
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                SDKExceptionHelper.getInstance().rpcExceptionHandler(e);
            }
            // Reached after both catch blocks, so the callback is called for success and failure
            // alike, on the pool thread rather than the caller's.
            bindCallback.result(res);
        }
    }

    /**
     * Server codes: the account id has a binding (13033) or none (13034).
     */
    public final int HAS_BOUND = 13033;
    public final int HAS_NOT_BIND = 13034;

    public void aso(Context context, String accountId, CustomCallback<AsoBindRes> callback) {
        BackgroundExecutor.execute(new AsoBindRunnable(context, accountId, callback, true));

    }

    public void asoWithoutUi(Context context, String accountId, CustomCallback<AsoBindRes> callback) {
        BackgroundExecutor.execute(new AsoBindRunnable(context, accountId, callback, false));

    }

    /**
     * Blocking service call, made here only from the pool thread; run reports a null return as a
     * failure.
     */
    private MtopMloginServiceTryBindLoginResponseData asoBind(String accountId, LoginParam param) {
        return UserLoginServiceImpl.getInstance().asoTryBind(accountId, param);
    }

    /**
     * Errors while starting the activity are printed and swallowed, so run still sets and reports
     * its result.
     */
    private void openBindPage(Context context, Boolean isNeedBind, String accountId, String taobaoNick,
            CustomCallback<AsoBindRes> callback) {
        try {
            Intent intent = new Intent(context, BindActivity.class);
            // Starting an activity from a non-activity context, such as the application context,
            // requires FLAG_ACTIVITY_NEW_TASK; without it the start throws and the catch below
            // swallows it.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            intent.putExtra("aliusersdk_isNeedBind", isNeedBind);
            intent.putExtra("aliusersdk_accountId", accountId);
            intent.putExtra("aliusersdk_taobaoNick", taobaoNick);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
