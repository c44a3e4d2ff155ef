/*
 * Holds a shared user's numeric id and name through plain setters and getters. The id is zero and
 * the name null until set.
 */
package com.nordaren.core.model;

public class XmSharedUserInfo {
    private int userid;
    private String username;

    public int getUserid() {
        return userid;
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
