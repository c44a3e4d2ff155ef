/*
 * Serializable motion-detection settings: a begin and end time, a detection sensitivity, and two
 * int arrays for the region and panoranic bounds.
 */
package com.nordaren.core.model;

import java.io.Serializable;

public class XmMotionParam implements Serializable {
    /**
     * Fixed at 1, so serialized forms stay readable after recompilation as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private int beginTime;
    private int endTime;
    private int detectionSense;
    private int[] region;
    private int[] panoranic;

    public int getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(int beginTime) {
        this.beginTime = beginTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public int getDetectionSense() {
        return detectionSense;
    }

    public void setDetectionSense(int detectionSense) {
        this.detectionSense = detectionSense;
    }

    public int[] getRegion() {
        return region;
    }

    /**
     * Stores the caller's array itself, so later changes made by the caller show through
     * getRegion.
     */
    public void setRegion(int[] region) {
        this.region = region;
    }

    public int[] getPanoranic() {
        return panoranic;
    }

    /**
     * Always builds a fresh four-element array in x1, y1, x2, y2 order; for example (0, 0, 640,
     * 360) gives {0, 0, 640, 360}. The field stays null until this is first called.
     */
    public void setPanoranic(int x1, int y1, int x2, int y2) {
        this.panoranic = new int[]{x1, y1, x2, y2};
    }
}
