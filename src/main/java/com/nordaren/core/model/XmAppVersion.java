/*
 * Mutable holder for a single version string, which is null until set.
 */
package com.nordaren.core.model;

public class XmAppVersion {
    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
