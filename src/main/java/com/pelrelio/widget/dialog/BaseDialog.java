/*
 * Applies the theme and layout, then calls bindViews inside the base constructor, before any
 * subclass field initializers have run.
 */
package com.pelrelio.widget.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * Dialog with a themed window and a layout; subclasses look up their views in bindViews, which
 * runs right after the layout is set.
 */
public abstract class BaseDialog extends Dialog {

    public BaseDialog(Context context, int themeRes, int layoutRes) {
        super(context, themeRes);
        setContentView(layoutRes);
        bindViews();
    }

    public abstract void bindViews();
}
