/*
 * Toast operations: duration, position, text from a resource or a string, a custom view, and show.
 */
package com.nordaren.utils.toast;

import android.view.View;

public interface ToastView {
    void setDuration(long duration);

    void setGravity(int gravity, int xOffset, int yOffset);

    ToastView setText(int resId);

    ToastView setText(String text);

    void setView(View view);

    void show();
}
