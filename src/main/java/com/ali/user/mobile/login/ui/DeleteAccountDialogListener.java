/*
 * Confirms the delete-account dialog. It records the click, removes the pager's current account
 * from the fragment's list and from stored history, and removes its dot. It then rebuilds the
 * pager from the shorter list or, when no account is left, finishes the activity and opens the
 * plain login screen.
 */
package com.ali.user.mobile.login.ui;

import android.content.DialogInterface;

import com.ali.user.mobile.login.data.SecurityGuardManagerWraper;
import com.ut.mini.UTAnalytics;
import com.ut.mini.UTHitBuilders;

/**
 * 删除历史账号对话框的确认处理
 */
class DeleteAccountDialogListener implements DialogInterface.OnClickListener {
    final BaseAccountFragment fragment;

    DeleteAccountDialogListener(BaseAccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        UTHitBuilders.UTControlHitBuilder controlHitBuilder =
                new UTHitBuilders.UTControlHitBuilder("Page_Login3", "Page_Login3-Button-DeleteUser");
        UTAnalytics.getInstance().getDefaultTracker().send(controlHitBuilder.build());

        int position = fragment.mViewPager.getCurrentItem();
        SecurityGuardManagerWraper.removeHistoryAccount(
                fragment.listAccounts.remove(position));
        fragment.mDotsLayout.removeViewAt(position);

        if (fragment.listAccounts.size() > 0) {
            // The old adapter is detached before initPageViewer builds a new one from the
            // remaining accounts.
            fragment.mViewPager.setAdapter(null);
            fragment.mPagerAdapter = null;
            fragment.initPageViewer();
        } else {
            fragment.mAttachedActivity.finish();
            fragment.getUserAccountPage();
        }
    }
}
