/*
 * Keeps a set of buttons enabled only while every tracked EditText that is visible, along with all
 * its parents, holds text. Adding a button or an EditText reruns validate, and so does each text
 * change through afterTextChanged. validate sets every tracked button to the same state.
 * addNeedCheckView does not register this checker as the EditText's TextWatcher; that must be done
 * separately for typing to be seen. release empties both lists.
 */
package com.ali.user.mobile.ui.widget.validator;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Enables the buttons only while every shown input has text, checked as each is added too.
 */
public class EditTextHasNullChecker implements TextWatcher {

    private final List<Button> mButtons = new ArrayList<Button>();
    private final List<EditText> mEditTexts = new ArrayList<EditText>();

    public void addNeedEnabledButton(Button button) {
        // Null and repeated buttons are skipped, yet validate still runs.
        if (button != null && !mButtons.contains(button)) {
            mButtons.add(button);
        }
        validate();
    }

    public void addNeedCheckView(EditText editText) {
        if (editText != null && !mEditTexts.contains(editText)) {
            mEditTexts.add(editText);
        }
        validate();
    }

    public void validate() {
        // With no EditTexts tracked, or all of them hidden, the buttons end up enabled.
        boolean enabled = true;
        for (EditText editText : mEditTexts) {
            if (isVisible(editText) && TextUtils.isEmpty(editText.getText())) {
                enabled = false;
                // One visible empty field is enough, so the rest are not checked.
                break;
            }
        }
        for (Button button : mButtons) {
            button.setEnabled(enabled);
        }
    }

    // Visible itself and through all parents (works before attach too)
    private static boolean isVisible(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        ViewParent parent = view.getParent();
        // Stops at the first parent that is not a View, such as the view root, or at null when the
        // view is detached.
        while (parent instanceof View) {
            if (((View) parent).getVisibility() != View.VISIBLE) {
                return false;
            }
            parent = parent.getParent();
        }
        return true;
    }

    public void release() {
        mButtons.clear();
        mEditTexts.clear();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs on each edit of any EditText this checker is registered on; a visibility change
        // alone does not rerun it.
        validate();
    }
}
