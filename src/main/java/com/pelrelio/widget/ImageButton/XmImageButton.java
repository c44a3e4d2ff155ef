/*
 * Applies CENTER_INSIDE in its only constructor, so the image is shrunk to fit the button.
 */
package com.pelrelio.widget.ImageButton;

import android.content.Context;
import android.widget.ImageButton;

/** Image button for the title bar: the image is scaled to fit the button. */
public class XmImageButton extends ImageButton {

    public XmImageButton(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_INSIDE);
    }
}
