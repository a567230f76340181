/*
 * Builds an account input row in code: a white horizontal bar holding a single-line
 * AutoCompleteTextView that takes the spare width, with a clickable arrow at the right end. The
 * widget wires neither child to anything. Callers get both through the getters to attach a
 * suggestions adapter and a click handler.
 */
package com.ali.user.mobile.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ali.user.mobile.security.ui.R;

/**
 * 账号输入框: AutoCompleteTextView plus a down arrow for the history list.
 */
public class AUAutoCompleteTextView extends LinearLayout {

    private AutoCompleteTextView mInputView;
    private TextView mDownArrow;

    public AUAutoCompleteTextView(Context context) {
        this(context, null);
    }

    public AUAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.WHITE);
        // 8dp in pixels, truncated, so 24px on a density-3 screen. Only the left side is padded
        // because the arrow supplies its own right padding.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(padding, 0, 0, 0);

        mInputView = new AutoCompleteTextView(context);
        mInputView.setSingleLine(true);
        mInputView.setInputType(InputType.TYPE_CLASS_TEXT);
        mInputView.setHint(R.string.aliuser_account_hint);
        // Suggestions appear after one typed character instead of the platform default of two.
        mInputView.setThreshold(1);
        mInputView.setBackgroundColor(Color.TRANSPARENT);
        mInputView.setTextColor(0xFF333333);
        mInputView.setHintTextColor(0xFF999999);
        mInputView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Width 0 with weight 1 makes the input fill whatever width the arrow leaves.
        addView(mInputView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));

        mDownArrow = new TextView(context);
        // The fixed id lets a screen look the arrow up with findViewById.
        mDownArrow.setId(R.id.accountSwithArrow);
        mDownArrow.setText("\u25BC");
        mDownArrow.setTextColor(0xFF999999);
        mDownArrow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mDownArrow.setGravity(Gravity.CENTER);
        // Twice the row padding on both sides widens the touch target to 16dp per side.
        mDownArrow.setPadding(padding * 2, 0, padding * 2, 0);
        mDownArrow.setClickable(true);
        addView(mDownArrow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public AutoCompleteTextView getInputView() {
        return mInputView;
    }

    public View getDownArrowView() {
        return mDownArrow;
    }
}
