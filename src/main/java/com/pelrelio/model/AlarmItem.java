/*
 * Plain holder for one alarm list row: a name, a picture path, a count, a time already formatted
 * as text, the camera id and a today flag. It has no logic, and every field starts at its Java
 * default until set.
 */
package com.pelrelio.model;

public class AlarmItem {
    private String name;
    private String picPath;
    private int count;
    /**
     * Kept as display text, so it cannot be compared or sorted as a time.
     */
    private String time;
    private int cameraId;
    private boolean today;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPicPath() {
        return picPath;
    }

    public void setPicPath(String picPath) {
        this.picPath = picPath;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getCameraId() {
        return cameraId;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public boolean isToday() {
        return today;
    }

    public void setToday(boolean today) {
        this.today = today;
    }
}
