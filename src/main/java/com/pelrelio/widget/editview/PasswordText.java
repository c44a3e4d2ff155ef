/*
 * Switches an EditText between masked and plain display by swapping its transformation method,
 * which leaves the text itself unchanged. After each switch, setSelection(length()) puts the caret
 * after the last character.
 */
package com.pelrelio.widget.editview;

import android.content.Context;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.widget.EditText;

/** Password field whose text can be shown or masked; the caret stays at the end. */
public class PasswordText extends EditText {

    public PasswordText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPswVisible(boolean visible) {
        setTransformationMethod(visible ? HideReturnsTransformationMethod.getInstance()
                : PasswordTransformationMethod.getInstance());
        setSelection(length());
    }
}
