/*
 * Wraps a single-line, borderless EditText in a white horizontal row with 8dp side padding, so
 * subclasses can add views beside it. Hint and text go straight to the inner EditText.
 * getEtContent exposes it for listeners and input type changes.
 */
package com.ali.user.mobile.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * 输入框: a single-line EditText filling the row.
 */
public class AUInputBox extends LinearLayout {

    private EditText mEtContent;

    public AUInputBox(Context context) {
        this(context, null);
    }

    public AUInputBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.WHITE);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(padding, 0, padding, 0);

        mEtContent = new EditText(context);
        mEtContent.setSingleLine(true);
        mEtContent.setBackgroundColor(Color.TRANSPARENT);
        mEtContent.setTextColor(0xFF333333);
        mEtContent.setHintTextColor(0xFF999999);
        mEtContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Width 0 with weight 1 lets the EditText shrink to leave room for views a subclass adds
        // after it, such as the password toggle.
        addView(mEtContent, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    public EditText getEtContent() {
        return mEtContent;
    }

    public void setHint(String hint) {
        mEtContent.setHint(hint);
    }

    public void setText(String text) {
        mEtContent.setText(text);
    }
}
