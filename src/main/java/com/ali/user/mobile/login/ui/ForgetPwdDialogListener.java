/*
 * Handles a tap in the find-password options dialog built by BaseAccountFragment.findPassword. A
 * cancel label only closes the dialog. Any other label opens WebViewActivity in a new task with
 * that label's URL, the selected account's login name and a scene code that tells phone login
 * apart from password reset.
 */
package com.ali.user.mobile.login.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.ali.user.mobile.rpc.HistoryAccount;
import com.ali.user.mobile.security.ui.R;
import com.ali.user.mobile.utils.StringUtil;
import com.ali.user.mobile.webview.WebViewActivity;
import com.ut.mini.UTAnalytics;
import com.ut.mini.UTHitBuilders;

import java.util.Map;

/**
 * 找回密码选项对话框的点击处理
 */
class ForgetPwdDialogListener implements DialogInterface.OnClickListener {
    final BaseAccountFragment fragment;
    final Map<String, String> urls;
    final String[] items;

    ForgetPwdDialogListener(BaseAccountFragment fragment, Map<String, String> urls, String[] items) {
        this.fragment = fragment;
        this.urls = urls;
        this.items = items;
    }

    @Override
    public void onClick(DialogInterface dialog, int index) {
        // Options are identified by their label text, compared with the app's own resource
        // strings, so each label must stay unique.
        if (StringUtil.equals(fragment.getResources().getString(R.string.confirm_cancel),
                items[index])) {
            UTHitBuilders.UTControlHitBuilder controlHitBuilder =
                    new UTHitBuilders.UTControlHitBuilder("Page_Login3", "Page_Login3-Button-ForgetPwd-Cancel");
            UTAnalytics.getInstance().getDefaultTracker().send(controlHitBuilder.build());

            fragment.mActivityHelper.dismissAlertDialog();
        } else {
            Intent intent = new Intent(fragment.mAttachedActivity, WebViewActivity.class);
            // 外部打开webview
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // urls maps each label to the server URL that came in the same response, so the chosen
            // label finds its link.
            intent.putExtra("UrlKey", urls.get(items[index]));
            intent.putExtra("UrlFromAccount", true);
            // The login name comes from the account at mIndex, the one currently selected in the
            // fragment.
            HistoryAccount account = fragment.listAccounts.get(fragment.mIndex);
            if (account != null) {
                intent.putExtra("UrlLoginId", account.userInputName);
            }

            // Index 0 is phone login only when the server gave a mobile URL; otherwise index 0 is
            // the reset-password option.
            if (index == 0 && !StringUtil.equals(
                    fragment.getResources().getString(R.string.alimember_alert_findpwd), items[index])) {
                UTHitBuilders.UTControlHitBuilder controlHitBuilder =
                        new UTHitBuilders.UTControlHitBuilder("Page_Login3", "Page_Login3-Button-LoginByPhone");
                UTAnalytics.getInstance().getDefaultTracker().send(controlHitBuilder.build());

                // The phone-login branch sends scene 1016 and the reset branch sends 1014,
                // alongside the matching analytics event.
                intent.putExtra("UrlScene", "1016");
            } else {
                UTHitBuilders.UTControlHitBuilder controlHitBuilder =
                        new UTHitBuilders.UTControlHitBuilder("Page_Login3", "Page_Login3-Button-ResetPwd");
                UTAnalytics.getInstance().getDefaultTracker().send(controlHitBuilder.build());

                intent.putExtra("UrlScene", "1014");
            }
            fragment.mAttachedActivity.startActivity(intent);
        }
    }
}
