/*
 * Single-method callback receiving a begin and an end android Time value.
 */
package com.nordaren.core.view.widget.timeline;

import android.text.format.Time;

public interface RangeListener {
    void onRangeChange(Time begin, Time end);
}
