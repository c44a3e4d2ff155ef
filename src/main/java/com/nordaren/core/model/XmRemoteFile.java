/*
 * Describes a file on a remote device: start and end time as android.text.format.Time, plus name,
 * path and an int size, each settable on its own.
 */
package com.nordaren.core.model;

import android.text.format.Time;

public class XmRemoteFile {
    private Time startTime;
    private Time endTime;
    private String fileName;
    private String filePath;
    private int fileSize;

    /**
     * Returns the stored Time object itself, so changing it alters this record too.
     */
    public Time getStartTime() {
        return startTime;
    }

    /**
     * Stores the given Time by reference; null is accepted and later returned as is.
     */
    public void setStartTime(Time startTime) {
        this.startTime = startTime;
    }

    public Time getEndTime() {
        return endTime;
    }

    public void setEndTime(Time endTime) {
        this.endTime = endTime;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }
}
