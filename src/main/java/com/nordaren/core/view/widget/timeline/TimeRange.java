/*
 * Mutable, package-visible pair of android Time bounds; the constructor stores both references as
 * given, with no checks.
 */
package com.nordaren.core.view.widget.timeline;

import android.text.format.Time;

/**
 * A span on the timeline; a null beginTime means open towards the past.
 */
public class TimeRange {
    Time beginTime;
    Time endTime;

    public TimeRange(Time beginTime, Time endTime) {
        this.beginTime = beginTime;
        this.endTime = endTime;
    }
}
