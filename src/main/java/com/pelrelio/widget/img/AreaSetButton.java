/*
 * Adds nothing to Button; its text, look and clicks all come from layout attributes and callers.
 */
package com.pelrelio.widget.img;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** Text button laid over the live picture of the alarm-area and panorama screens. */
public class AreaSetButton extends Button {

    public AreaSetButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
