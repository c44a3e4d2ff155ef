/*
 * Mutable holder of a level, a type and a security version. Only the level can be read back; the
 * other two have setters only.
 */
package com.nordaren.core.model;

public class XmEncryption {
    private int level;
    private int type;
    private int securityVersion;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSecurityVersion(int securityVersion) {
        this.securityVersion = securityVersion;
    }
}
