/*
 * Single-method callback receiving a TimeRange and a center time in milliseconds.
 */
package com.nordaren.core.view.widget.timeline;

public interface PlaybackListener {
    void onEnterPlayback(TimeRange timeRange, long centerTimeMs);
}
