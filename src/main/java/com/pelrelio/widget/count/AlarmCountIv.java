/*
 * A centred, single-line text view for a count badge; its text and look are set by callers and the
 * layout attributes.
 */
package com.pelrelio.widget.count;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/** Badge on the alarm tab showing the number of new alarms. */
public class AlarmCountIv extends TextView {

    public AlarmCountIv(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setSingleLine();
    }
}
