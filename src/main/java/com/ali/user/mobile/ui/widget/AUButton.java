/*
 * Button subclass that adds nothing; both constructors only pass through, so layouts can name it
 * while it behaves as a platform Button.
 */
package com.ali.user.mobile.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Plain button used by the login pages.
 */
public class AUButton extends Button {

    public AUButton(Context context) {
        super(context);
    }

    public AUButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
