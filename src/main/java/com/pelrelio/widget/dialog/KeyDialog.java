/*
 * Builds its content in code: a padded, centred column with a spinner, a white message line and a
 * cancel button that starts hidden. Callers set the message and the two listeners. clearListeners
 * drops both, which hides the button and brings back the normal back-key handling.
 */
package com.pelrelio.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelrelio.R;

/**
 * Loading dialog: a spinner, a message and a cancel button that shows while a cancel listener is
 * set. The back key goes to the back-key listener instead of closing the dialog.
 */
public class KeyDialog extends Dialog {

    public interface OnBackKeyListener {
        void onBackKey(KeyDialog dialog);
    }

    private final TextView messageView;
    private final Button cancelButton;
    private OnBackKeyListener backKeyListener;

    public KeyDialog(Context context, int themeRes) {
        super(context, themeRes);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        // 16 dp is converted to pixels with the display density; for example, density 2 gives 32
        // px of padding on every side.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        root.addView(new ProgressBar(context));
        messageView = new TextView(context);
        messageView.setTextColor(Color.WHITE);
        messageView.setGravity(Gravity.CENTER);
        root.addView(messageView);
        cancelButton = new Button(context);
        cancelButton.setText(R.string.cancel);
        cancelButton.setVisibility(View.GONE);
        root.addView(cancelButton);
        setContentView(root);
    }

    public void setMessage(int resId) {
        messageView.setText(resId);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setOnCancelClickListener(View.OnClickListener listener) {
        cancelButton.setOnClickListener(listener);
        // Visibility follows the listener: a null listener hides the button, so the button never
        // shows without an action behind it.
        cancelButton.setVisibility(listener == null ? View.GONE : View.VISIBLE);
    }

    public void setOnBackKeyListener(OnBackKeyListener listener) {
        backKeyListener = listener;
    }

    public void clearListeners() {
        // Passing null here both removes the click listener and hides the button.
        setOnCancelClickListener(null);
        backKeyListener = null;
    }

    @Override
    public void onBackPressed() {
        // With a listener set, the dialog stays open unless the listener closes it; the listener
        // receives the dialog so that it can. Without one, the default Dialog handling cancels it
        // when it is cancelable.
        if (backKeyListener != null) {
            backKeyListener.onBackKey(this);
        } else {
            super.onBackPressed();
        }
    }
}
