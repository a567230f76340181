/*
 * Builds a title bar in code: a back text at the left, a single-line centred title, and at the
 * right a horizontal container holding a help text. init creates them in that order. Sizes use dp
 * converted with rounding, and the side paddings come from a dimension resource. The back text
 * calls the hosting Activity's onBackPressed until a screen replaces its listener. Setters let
 * screens change the title, hide the back text or the whole right container, and attach a handler
 * to the help text.
 */
package com.ali.user.mobile.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ali.user.mobile.security.ui.R;

/**
 * 标题栏: back button on the left, centred title, help button on the right.
 */
public class AUTitleBar extends RelativeLayout {

    private TextView mBackButton;
    private TextView mTitleText;
    private TextView mRightButton;
    /**
     * Parent of the help button, so hiding this container hides the help button as well.
     */
    private LinearLayout mSwitchContainer;

    public AUTitleBar(Context context) {
        this(context, null);
    }

    public AUTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(final Context context) {
        // 48dp rounded to pixels, used as both the bar's minimum height and each child's height.
        int height = dp(48);
        int separate = getResources().getDimensionPixelSize(R.dimen.title_bar_icon_separate);
        setMinimumHeight(height);
        setBackgroundColor(Color.WHITE);

        // 返回
        mBackButton = createButton(context, R.string.aliuser_back, separate);
        mBackButton.setId(R.id.title_bar_back_button);
        LayoutParams backParams = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
        backParams.addRule(ALIGN_PARENT_LEFT);
        backParams.addRule(CENTER_VERTICAL);
        addView(mBackButton, backParams);
        // Default: behave like the system back key
        mBackButton.setOnClickListener(new OnClickListener() {
            @Override
            @SuppressWarnings("deprecation")
            public void onClick(View v) {
                // A bar built with a context that is not an Activity gets no back action from this
                // default.
                if (context instanceof Activity) {
                    ((Activity) context).onBackPressed();
                }
            }
        });

        // 标题
        mTitleText = new TextView(context);
        mTitleText.setId(R.id.title_bar_title);
        // Default title until a screen calls setTitleText.
        mTitleText.setText(R.string.aliuser_login_title);
        mTitleText.setTextColor(0xFF333333);
        mTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mTitleText.setMaxLines(1);
        mTitleText.setEllipsize(TextUtils.TruncateAt.END);
        mTitleText.setGravity(Gravity.CENTER);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
        // The 64dp margins on each side keep a long title from running under the side buttons;
        // text beyond that ends in an ellipsis.
        titleParams.addRule(CENTER_IN_PARENT);
        titleParams.leftMargin = dp(64);
        titleParams.rightMargin = dp(64);
        addView(mTitleText, titleParams);

        // 右侧按钮容器
        mSwitchContainer = new LinearLayout(context);
        mSwitchContainer.setOrientation(LinearLayout.HORIZONTAL);
        mSwitchContainer.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams containerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
        containerParams.addRule(ALIGN_PARENT_RIGHT);
        containerParams.addRule(CENTER_VERTICAL);
        addView(mSwitchContainer, containerParams);

        mRightButton = createButton(context, R.string.aliuser_help, separate);
        mRightButton.setId(R.id.title_bar_right_button);
        // The help button is added to the container, not to the bar, so setSwitchContainerVisiable
        // also hides it.
        mSwitchContainer.addView(mRightButton,
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height));
    }

    private TextView createButton(Context context, int textRes, int padding) {
        TextView button = new TextView(context);
        button.setText(textRes);
        button.setTextColor(0xFF1A7BE0);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setGravity(Gravity.CENTER);
        button.setPadding(padding, 0, padding, 0);
        button.setClickable(true);
        return button;
    }

    private int dp(int value) {
        // Adding 0.5 before the cast rounds to the nearest pixel. At density 1.33, dp(48) is 63.84
        // + 0.5 = 64.34, giving 64 where plain truncation would give 63.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setBackButtonListener(View.OnClickListener listener) {
        // Replaces the default onBackPressed listener rather than adding to it.
        mBackButton.setOnClickListener(listener);
    }

    public void setBackButtonVisiable(boolean visible) {
        // GONE frees the space, but the title is centred in the parent, so it does not shift.
        mBackButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setRightButtonListener(View.OnClickListener listener) {
        mRightButton.setOnClickListener(listener);
    }

    public void setSwitchContainerVisiable(boolean visible) {
        mSwitchContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setTitleText(String title) {
        mTitleText.setText(title);
    }
}
