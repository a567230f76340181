/*
 * Builds a check code row in code: an AUInputBox taking the spare width, a fixed 100 by 40 dp
 * image, and a refresh text. Tapping either the image or the refresh text starts a pulsing fade on
 * the image and then calls the registered callback. Nothing in this class stops the pulse. The
 * callback's owner supplies the new image through setCheckCodeImg and ends the pulse with
 * stopAnimation. Callers read the typed code through getCheckCodeInput.
 */
package com.ali.user.mobile.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ali.user.mobile.security.ui.R;

/**
 * 验证码: input box, code image and a "换一张" refresh button.
 */
public class AUCheckCodeGetter extends LinearLayout {

    /**
     * Single hook fired on each refresh tap, after the pulse has started.
     */
    public interface CheckCodeGetCallback {
        void onRefresh();
    }

    private AUInputBox mCheckCodeInput;
    private ImageView mCheckCodeImg;
    private TextView mRefreshButton;
    /**
     * May stay null; taps then only start the pulse.
     */
    private CheckCodeGetCallback mCallback;

    public AUCheckCodeGetter(Context context) {
        this(context, null);
    }

    public AUCheckCodeGetter(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.WHITE);
        float density = getResources().getDisplayMetrics().density;

        mCheckCodeInput = new AUInputBox(context);
        mCheckCodeInput.setHint(context.getString(R.string.aliuser_checkcode_hint));
        addView(mCheckCodeInput, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));

        mCheckCodeImg = new ImageView(context);
        mCheckCodeImg.setScaleType(ImageView.ScaleType.FIT_XY);
        // Size is converted to pixels by density, so at density 2 the image is 200 by 80px. FIT_XY
        // stretches any bitmap to fill it.
        addView(mCheckCodeImg, new LayoutParams((int) (100 * density), (int) (40 * density)));

        mRefreshButton = new TextView(context);
        mRefreshButton.setText(R.string.aliuser_refresh);
        mRefreshButton.setTextColor(0xFF1A7BE0);
        mRefreshButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mRefreshButton.setGravity(Gravity.CENTER);
        int padding = (int) (8 * density);
        mRefreshButton.setPadding(padding, 0, padding, 0);
        addView(mRefreshButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        // One listener is shared by the image and the refresh text, so both act the same.
        OnClickListener refresh = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started before the callback, so a callback that sets the image and calls
                // stopAnimation at once still ends with no pulse running.
                startAnimation();
                if (mCallback != null) {
                    mCallback.onRefresh();
                }
            }
        };
        mRefreshButton.setOnClickListener(refresh);
        mCheckCodeImg.setOnClickListener(refresh);
    }

    // Loading state: the code image pulses until stopAnimation()
    private void startAnimation() {
        // Fades between full and 30% opacity over 500 ms, reversing each time and repeating with
        // no limit.
        AlphaAnimation pulse = new AlphaAnimation(1f, 0.3f);
        pulse.setDuration(500);
        pulse.setRepeatMode(Animation.REVERSE);
        pulse.setRepeatCount(Animation.INFINITE);
        mCheckCodeImg.startAnimation(pulse);
    }

    public void stopAnimation() {
        // Drops the pulse and returns the image to normal opacity; it has no effect when no pulse
        // is running.
        mCheckCodeImg.clearAnimation();
    }

    public AUInputBox getCheckCodeInput() {
        return mCheckCodeInput;
    }

    public void setCheckCallback(CheckCodeGetCallback callback) {
        mCallback = callback;
    }

    public void setCheckCodeImg(Drawable drawable) {
        mCheckCodeImg.setImageDrawable(drawable);
    }
}
