/*
 * Single no-argument callback interface for the timeline's live-point event.
 */
package com.nordaren.core.view.widget.timeline;

public interface LiveListener {
    void onEnterLivePoint();
}
