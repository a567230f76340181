/*
 * Drives one password login. login runs the gateway call on the AsyncTask pool, and onPostExecute
 * closes the progress, drops a used check code and sorts the answer through loginFilter. A success
 * goes to the page's LoginResultFilter, and an H5 check opens a web page for result 0x101 with the
 * login param attached. A check code answer fetches its image off the UI thread and hands it back
 * on the main thread, while a wrong password or other error is toasted and passed to the filter.
 * Failures other than the H5 check send the local login FAIL broadcast, and release drops the
 * filter so late results are ignored.
 */
package com.ali.user.mobile.login.biz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.ali.user.mobile.app.dataprovider.DataProviderFactory;
import com.ali.user.mobile.base.ActivityUIHelper;
import com.ali.user.mobile.base.BaseFragmentActivity;
import com.ali.user.mobile.login.filter.LoginResultFilter;
import com.ali.user.mobile.login.param.LoginParam;
import com.ali.user.mobile.login.service.impl.UserLoginServiceImpl;
import com.ali.user.mobile.register.ui.AliUserRegisterActivity;
import com.ali.user.mobile.rpc.RpcResponse;
import com.ali.user.mobile.rpc.exception.RpcException;
import com.ali.user.mobile.rpc.login.model.LoginReturnData;
import com.ali.user.mobile.rpc.login.model.MtopMloginServiceLoginResponseData;
import com.ali.user.mobile.utils.BackgroundExecutor;
import com.ali.user.mobile.utils.MainThreadExecutor;
import com.ali.user.mobile.utils.SDKExceptionHelper;
import com.ali.user.mobile.webview.WebViewActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import mtopsdk.network.Transport;

/**
 * Sends a login to the gateway and hands the outcome to the page's LoginResultFilter: success,
 * wrong password, a check code or an H5 check to pass first.
 */
public class LoginBusiness {
    /**
     * Result codes of a gateway answer, compared with response.code in loginFilter and
     * onPostExecute.
     */
    public static final int CODE_PWD_ERROR = 1001;
    public static final int CODE_CHECKCODE = 1100;
    public static final int CODE_H5 = 1300;

    protected Activity mActivity;
    /**
     * Shared with a BaseFragmentActivity host, so this class's dialogs and the page's are the
     * same; other activities get a helper of their own.
     */
    protected ActivityUIHelper mActivityHelper;
    protected LoginResultFilter mFilter;
    /**
     * The param of the last login; openH5 and fetchCheckCode write into this same object, so the
     * caller's param and reloadCheckCode see the new check code id.
     */
    protected LoginParam mLoginParam;

    public boolean isFromRegist;
    public String registAccount;
    public boolean utFromRegist;
    public long mClickStartTime;

    public LoginBusiness(Activity act, LoginResultFilter filter) {
        mActivity = act;
        mFilter = filter;
        mActivityHelper = act instanceof BaseFragmentActivity ? ((BaseFragmentActivity) act).mActivityHelper
            : new ActivityUIHelper(act);
    }

    public void login(final LoginParam param) {
        mLoginParam = param;
        new AsyncTask<Void, Void, MtopMloginServiceLoginResponseData>() {
            @Override
            protected MtopMloginServiceLoginResponseData doInBackground(Void... voids) {
                try {
                    // An RpcException goes to the shared handler and becomes a null result, which
                    // onPostExecute treats as a failure.
                    return UserLoginServiceImpl.getInstance().login(param);
                } catch (RpcException e) {
                    SDKExceptionHelper.getInstance().rpcExceptionHandler(e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(MtopMloginServiceLoginResponseData result) {
                // A released page takes no more results.
                if (mFilter == null) {
                    return;
                }
                // Progress is closed for every answer, including a null one.
                dismissProgress();
                // A check code is taken once: unless the answer asks for a new one, the used one goes.
                if (result != null && result.code != CODE_CHECKCODE && !TextUtils.isEmpty(param.checkCodeId)) {
                    mFilter.onResetCheckCode();
                }
                if (result == null) {
                    sendBroadCast(new Intent("com.ali.user.sdk.login.FAIL"));
                } else if (!loginFilter(result)) {
                    mFilter.onSuccess(result, false);
                } else if (result.code != CODE_H5) {
                    // An H5 check is not a failure: the login goes on after it.
                    sendBroadCast(new Intent("com.ali.user.sdk.login.FAIL"));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * @return false for a successful answer, true when the answer was handled here as an error
     */
    protected boolean loginFilter(RpcResponse<?> response) {
        // actionType alone decides success; the code is examined only otherwise.
        if ("SUCCESS".equals(response.actionType)) {
            return false;
        }
        // Any other return value type counts as absent and skips the H5 and check code branches;
        // for example, code 1300 without LoginReturnData is toasted and passed to onError.
        final LoginReturnData data = response.returnValue instanceof LoginReturnData
            ? (LoginReturnData) response.returnValue : null;
        if (response.code == CODE_H5 && data != null) {
            openH5(data.h5Url);
            return true;
        }
        // Every non-H5 error is toasted, check code and password errors included; toast drops
        // empty messages.
        toast(response.message, Toast.LENGTH_SHORT);
        if (response.code == CODE_CHECKCODE && data != null) {
            // The image download blocks, so it runs on the background executor, and fetchCheckCode
            // posts the result back.
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    fetchCheckCode(data);
                }
            });
        } else if (response.code == CODE_PWD_ERROR) {
            mFilter.onPwdError();
        } else if (response instanceof MtopMloginServiceLoginResponseData) {
            mFilter.onError((MtopMloginServiceLoginResponseData) response);
        }
        return true;
    }

    /**
     * Opens the H5 check for result 0x101; its result carries the login param back to continue.
     */
    protected void openH5(String url) {
        // A fresh param may have no map yet; the continueLogin marker is put in before the param
        // is attached to the intent.
        if (mLoginParam.externParams == null) {
            mLoginParam.externParams = new HashMap<String, String>();
        }
        mLoginParam.externParams.put("_ap_action", "continueLogin");
        Intent intent = new Intent(mActivity, WebViewActivity.class);
        intent.putExtra("UrlKey", url);
        intent.putExtra("loginParam", mLoginParam);
        // BaseFragmentActivity passes result 0x101 on to its visible fragments.
        mActivity.startActivityForResult(intent, 0x101);
    }

    public void reloadCheckCode() {
        // Read on the calling thread before the task is posted.
        final String checkCodeId = mLoginParam == null ? null : mLoginParam.checkCodeId;
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MtopMloginServiceLoginResponseData response = UserLoginServiceImpl.getInstance()
                        .refreshCheckCode(checkCodeId);
                    // A null answer or one without return data leaves the shown image as it is.
                    if (response != null && response.returnValue != null) {
                        fetchCheckCode(response.returnValue);
                    }
                } catch (RpcException e) {
                    SDKExceptionHelper.getInstance().rpcExceptionHandler(e);
                }
            }
        });
    }

    /**
     * Off the UI thread: keeps the check code id for the next login and shows its image.
     */
    private void fetchCheckCode(LoginReturnData data) {
        // Written from the background thread into the param passed to login, so the next login
        // from that param carries the new id.
        mLoginParam.checkCodeId = data.checkCodeId;
        Drawable drawable = null;
        try {
            // An exception during download or decode is printed, and the page is still called,
            // with a null drawable.
            InputStream in = new URL(data.checkCodeUrl).openStream();
            drawable = new BitmapDrawable(DataProviderFactory.getApplicationContext().getResources(),
                BitmapFactory.decodeStream(in));
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        final Drawable image = drawable;
        MainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // release may have run during the download, so the filter is checked again on the
                // main thread.
                if (mFilter != null) {
                    mFilter.onCheckCodeRefresh(image);
                }
            }
        });
    }

    public void toRegist(Activity activity, LoginParam param) {
        activity.startActivity(new Intent(activity, AliUserRegisterActivity.class));
    }

    public void toForgetPassword(Activity activity) {
        toForgetPassword(activity, null);
    }

    public void toForgetPassword(Activity activity, String account) {
        // Example: the account "a b" gives the gateway plus "/findpwd?loginId=a%20b"; a null or
        // empty account gives the bare path.
        String url = Transport.gateway() + "/findpwd";
        if (!TextUtils.isEmpty(account)) {
            url += "?loginId=" + Uri.encode(account);
        }
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("UrlKey", url);
        activity.startActivity(intent);
    }

    public String getTBSFrom() {
        return utFromRegist ? "fromRegist" : "fromLogin";
    }

    protected void sendBroadCast(Intent intent) {
        LocalBroadcastManager.getInstance(DataProviderFactory.getApplicationContext()).sendBroadcast(intent);
    }

    protected void dismissProgress() {
        mActivityHelper.dismissProgress();
    }

    protected void toast(String msg, int duration) {
        // A null or empty message shows no toast.
        if (!TextUtils.isEmpty(msg)) {
            mActivityHelper.toast(msg, duration);
        }
    }

    public void release() {
        // After release, pending login results and check code images are dropped; the activity and
        // helper are still held.
        mFilter = null;
    }
}
