/*
 * Extends AUInputBox into a password field. The inner EditText starts masked, and a text toggle
 * added to its right switches between masked and plain display. Each toggle flips
 * mPasswordVisible, swaps the transformation method, moves the cursor to the end, relabels the
 * toggle and tells the optional listener.
 */
package com.ali.user.mobile.ui.widget;

import android.content.Context;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ali.user.mobile.security.ui.R;

/**
 * 密码输入框 with a "显示" toggle on the right.
 */
public class AUPwdInputBox extends AUInputBox {

    public interface PasswordVisibleStateChangeListener {
        void onPasswordVisible(boolean visible);
    }

    private TextView mToggle;
    /**
     * Starts false, matching the masked input type set in the constructor.
     */
    private boolean mPasswordVisible;
    private PasswordVisibleStateChangeListener mListener;

    public AUPwdInputBox(Context context) {
        this(context, null);
    }

    public AUPwdInputBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        EditText content = getEtContent();
        // The password variation masks the text from the start; later toggles change only the
        // transformation method, never this input type.
        content.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        content.setHint(R.string.inputPwdHint);

        mToggle = new TextView(context);
        mToggle.setText(R.string.aliuser_show_pwd);
        mToggle.setTextColor(0xFF1A7BE0);
        mToggle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mToggle.setGravity(Gravity.CENTER);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        mToggle.setPadding(padding, 0, padding, 0);
        mToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setPasswordVisible(!mPasswordVisible);
            }
        });
        // Added after the EditText, which has weight 1, so the toggle keeps its own width at the
        // far right.
        addView(mToggle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    private void setPasswordVisible(boolean visible) {
        mPasswordVisible = visible;
        EditText content = getEtContent();
        // HideReturnsTransformationMethod shows the characters; PasswordTransformationMethod masks
        // them again.
        content.setTransformationMethod(visible ? HideReturnsTransformationMethod.getInstance()
            : PasswordTransformationMethod.getInstance());
        // keep the cursor at the end
        content.setSelection(content.getText().length());
        mToggle.setText(visible ? R.string.aliuser_hide_pwd : R.string.aliuser_show_pwd);
        if (mListener != null) {
            // Called on every toggle with the new state, after the view has already changed.
            mListener.onPasswordVisible(visible);
        }
    }

    public void setPasswordVisibleStateChangeListener(PasswordVisibleStateChangeListener listener) {
        mListener = listener;
    }
}
