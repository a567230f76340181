/*
 * Guesses whether the soft keyboard is open by comparing the layout's height with the tallest
 * height seen since the last width change. A drop of more than 100px reports state 1, with the
 * drop as the keyboard height. After a show has been reported, a return to within that margin
 * reports state 0 with height 0.
 */
package com.ali.user.mobile.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that reports the soft keyboard showing/hiding through its size changes.
 */
public class AUResizeLinearLayout extends LinearLayout {

    public interface KeyBordStateListener {
        void onStateChange(int state, int keyboardHeight);
    }

    /**
     * In raw pixels, not dp, so the same margin is a smaller share of the screen on dense
     * displays.
     */
    private static final int KEYBOARD_MIN_HEIGHT = 100;

    private KeyBordStateListener mListener;
    private int mMaxHeight;
    private boolean mKeyboardShown;

    public AUResizeLinearLayout(Context context) {
        super(context);
    }

    public AUResizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setKeyBordStateListener(KeyBordStateListener listener) {
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A width change means rotation: start measuring again
        if (oldw != 0 && w != oldw) {
            mMaxHeight = 0;
            mKeyboardShown = false;
        }
        if (h > mMaxHeight) {
            mMaxHeight = h;
        }
        int diff = mMaxHeight - h;
        // Example: with a max of 1800 and a new height of 1000, diff is 800, so state 1 is sent
        // with 800. Back at 1800, diff is 0 and mKeyboardShown is true, so state 0 is sent.
        if (diff > KEYBOARD_MIN_HEIGHT) {
            mKeyboardShown = true;
            notifyState(1, diff);
        } else if (mKeyboardShown) {
            mKeyboardShown = false;
            notifyState(0, 0);
        }
    }

    private void notifyState(int state, int keyboardHeight) {
        if (mListener != null) {
            mListener.onStateChange(state, keyboardHeight);
        }
    }
}
