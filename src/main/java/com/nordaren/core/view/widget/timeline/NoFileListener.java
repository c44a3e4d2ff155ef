/*
 * Single-method callback interface that receives one android Time value.
 */
package com.nordaren.core.view.widget.timeline;

import android.text.format.Time;

public interface NoFileListener {
    void onNoFile(Time time);
}
