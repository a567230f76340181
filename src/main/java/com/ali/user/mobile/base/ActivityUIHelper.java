/*
 * Wraps one activity's dialogs and toasts so that each call, from any thread, is posted through
 * runOnUiThread. At most one alert is kept: showing an alert closes the previous one. The progress
 * dialog is created once and reused with a new message each time. getAlertDialog exposes the
 * current alert, which the item-list alert fills before it posts its show.
 */
package com.ali.user.mobile.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Dialogs, progress and toasts of one activity; every call may come from any thread and runs on
 * the UI thread.
 */
public class ActivityUIHelper {
    private final Activity mActivity;
    /**
     * The alert on screen or the latest one created; each new alert replaces it, and
     * dismissAlertDialog clears it on the UI thread.
     */
    private AlertDialog mAlertDialog;
    /**
     * Created lazily by the first showProgress and kept for the activity's life; dismissing it
     * does not clear the field.
     */
    private ProgressDialog mProgressDialog;

    public ActivityUIHelper(Activity activity) {
        mActivity = activity;
    }

    public AlertDialog getAlertDialog() {
        return mAlertDialog;
    }

    public void alert(final String title, final String msg, final String positive,
                      final DialogInterface.OnClickListener positiveListener, final String negative,
                      final DialogInterface.OnClickListener negativeListener) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity).setTitle(title).setMessage(msg);
                // A null or empty button text leaves that button out, so passing null for negative
                // gives a one-button dialog.
                if (!TextUtils.isEmpty(positive)) {
                    builder.setPositiveButton(positive, positiveListener);
                }
                if (!TextUtils.isEmpty(negative)) {
                    builder.setNegativeButton(negative, negativeListener);
                }
                show(builder);
            }
        });
    }

    public void alert(final String title, final String[] items, final String negative,
                      final DialogInterface.OnClickListener listener) {
        // Built at once so that getAlertDialog() returns it right after this call.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity).setTitle(title).setItems(items, listener);
        if (!TextUtils.isEmpty(negative)) {
            builder.setNegativeButton(negative, null);
        }
        dismissAlertDialog();
        mAlertDialog = builder.create();
        runOnUi(new Runnable() {
            @Override
            public void run() {
                mAlertDialog.show();
            }
        });
    }

    public void alertList(final String[] items, final DialogInterface.OnClickListener listener,
                          final boolean cancelable) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                show(new AlertDialog.Builder(mActivity).setItems(items, listener).setCancelable(cancelable));
            }
        });
    }

    private void show(AlertDialog.Builder builder) {
        // A finishing activity gets no new dialog, and the previous alert stays recorded.
        if (mActivity.isFinishing()) {
            return;
        }
        // Only one alert is kept: the old one is closed before the builder's show returns the new
        // one into the field.
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = builder.show();
    }

    /**
     * Closes the alert and the progress dialog.
     */
    public void dismissAlertDialog() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (mAlertDialog != null) {
                    mAlertDialog.dismiss();
                    mAlertDialog = null;
                }
            }
        });
        // dismissProgress posts its own task, so both closes run on the UI thread in the order
        // they were posted.
        dismissProgress();
    }

    public void showProgress(final String msg) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (mActivity.isFinishing()) {
                    return;
                }
                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(mActivity);
                    // Non-cancelable, so the back key does not close it; only dismissProgress or
                    // dismissAlertDialog does.
                    mProgressDialog.setCancelable(false);
                }
                mProgressDialog.setMessage(msg);
                mProgressDialog.show();
            }
        });
    }

    public void dismissProgress() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
            }
        });
    }

    public void toast(final String msg, final int duration) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // The application context keeps the toast from referencing the activity.
                Toast.makeText(mActivity.getApplicationContext(), msg, duration).show();
            }
        });
    }

    private void runOnUi(Runnable runnable) {
        // On the UI thread the task runs at once; from other threads it is queued, so calls made
        // from one thread keep their order.
        mActivity.runOnUiThread(runnable);
    }
}
