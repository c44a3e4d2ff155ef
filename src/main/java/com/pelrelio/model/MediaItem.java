/*
 * Serializable record for one stored media file: its path, display name, modification time,
 * formatted day key and a selection flag.
 */
package com.pelrelio.model;

import java.io.Serializable;

/**
 * Must stay Serializable because MediaMonitor receives lists of these through an Intent
 * serializable extra.
 */
public class MediaItem implements Serializable {
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String path;
    public boolean selected;
    /**
     * MediaMonitor.addCapture fills this from File.lastModified in milliseconds, which is 0 when
     * the file does not exist.
     */
    public long time;
    public String name;
    public String day;//改日期是格式化后的日期，并非疑时间戳

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    public void setName(String name){
        this.name=name;
    }

    public String getName(){
        return name;
    }

    public void setDay(String day){
        this.day=day;
    }

    public String getDay(){
        return day;
    }

    public void setSelected(boolean selected){
        this.selected=selected;
    }

    public boolean isSelected(){
        return selected;
    }

}
