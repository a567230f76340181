/*
 * Base fragment of the login pages. On attach it takes the hosting BaseFragmentActivity's UI
 * helper, so a page's dialogs are the same as its activity's, and it forwards alerts and progress
 * to that helper. It also hides or shows the soft keyboard for a given view. Subclasses call
 * afterViews once their views exist, and it runs the initPageViews hook.
 */
package com.ali.user.mobile.base;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Base of the login fragments; the UI helper is the hosting activity's.
 */
public class BaseFragment extends Fragment {
    public ActivityUIHelper mActivityHelper;
    public BaseFragmentActivity mAttachedActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException for any other host, so these fragments may only live
        // in a BaseFragmentActivity.
        mAttachedActivity = (BaseFragmentActivity) activity;
        mActivityHelper = mAttachedActivity.mActivityHelper;
    }

    /**
     * Called by subclasses once their views are bound.
     */
    protected void afterViews() {
        initPageViews();
    }

    protected void initPageViews() {
    }

    public void alert(String title, String msg, String positive, DialogInterface.OnClickListener positiveListener,
                      String negative, DialogInterface.OnClickListener negativeListener) {
        mActivityHelper.alert(title, msg, positive, positiveListener, negative, negativeListener);
    }

    public void showProgress(String msg) {
        mActivityHelper.showProgress(msg);
    }

    public void dismissProgress() {
        // The null check lets dismissProgress be called before onAttach has set the helper; the
        // other forwarders need it set.
        if (mActivityHelper != null) {
            mActivityHelper.dismissProgress();
        }
    }

    public void dismissAlertDialog() {
        mActivityHelper.dismissAlertDialog();
    }

    public void closeInputMethod(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard however it was opened.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void showInputMethodPannel(View view) {
        // Focus is requested first so that the keyboard opens for this view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
}
