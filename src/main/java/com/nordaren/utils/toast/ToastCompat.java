/*
 * Wraps one platform Toast created with empty text and a short duration. Every setter writes
 * through to that toast, and customView records whether a custom view has taken over.
 */
package com.nordaren.utils.toast;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * A ToastView over the platform Toast. A view set with setView replaces the default one; text
 * goes to the platform toast only while it has no custom view.
 */
public class ToastCompat implements ToastView {
    private final Context context;
    private final Toast toast;
    private View customView;

    public ToastCompat(Context context) {
        this.context = context;
        this.toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
    }

    public static ToastView makeText(Context context, String text, int duration) {
        ToastCompat t = new ToastCompat(context);
        t.setText(text);
        t.setDuration(duration);
        return t;
    }

    /**
     * Returns only a view set through setView, and null otherwise; it never returns the platform
     * toast's default view.
     */
    public View getView() {
        return customView;
    }

    @Override
    public void setDuration(long duration) {
        // The long duration is narrowed to int for the platform toast.
        toast.setDuration((int) duration);
    }

    @Override
    public void setGravity(int gravity, int xOffset, int yOffset) {
        toast.setGravity(gravity, xOffset, yOffset);
    }

    @Override
    public ToastView setText(int resId) {
        return setText(context.getString(resId));
    }

    @Override
    public ToastView setText(String text) {
        // Ignored while a custom view is set, so call setText before setView if the text should
        // take effect.
        if (customView == null) {
            toast.setText(text);
        }
        return this;
    }

    @Override
    public void setView(View view) {
        customView = view;
        // Null only clears customView; the platform toast keeps whatever view it had, and later
        // setText calls reach it again.
        if (view != null) {
            toast.setView(view);
        }
    }

    @Override
    public void show() {
        toast.show();
    }
}
