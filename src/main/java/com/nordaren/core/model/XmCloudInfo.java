/*
 * Values fixed by the constructor: a begin time, an end time and a file path. Only getters follow,
 * so an instance cannot change after construction, and nothing checks that begin comes before end.
 */
package com.nordaren.core.model;

public class XmCloudInfo {
    private long begintime;
    private long endtime;
    private String cloudFilePath;

    public XmCloudInfo(long begintime, long endtime, String cloudFilePath) {
        this.begintime = begintime;
        this.endtime = endtime;
        this.cloudFilePath = cloudFilePath;
    }

    public long getBegintime() {
        return begintime;
    }

    public long getEndtime() {
        return endtime;
    }

    public String getCloudFilePath() {
        return cloudFilePath;
    }
}
