/*
 * Mutable account record holding the name and password, user, token and user-type codes, and demo
 * and local flags. After construction, only the user name and the two flags can change; mUserType
 * is stored but never read by this class.
 */
package com.nordaren.core.model;

public class XmAccount implements Cloneable {
    private String mUsername;
    private String mPsw;
    private int mUserType;
    private int mUserId;
    private int mTokenType;
    private boolean demo;
    private boolean local;

    public XmAccount(String username, String psw, int userType, int userId, int tokenType) {
        this.mUsername = username;
        this.mPsw = psw;
        this.mUserType = userType;
        this.mUserId = userId;
        this.mTokenType = tokenType;
    }

    public String getmUsername() {
        return mUsername;
    }

    public void setmUsername(String mUsername) {
        this.mUsername = mUsername;
    }

    public String getmPsw() {
        return mPsw;
    }

    public int getmUserId() {
        return mUserId;
    }

    public int getmTokenType() {
        return mTokenType;
    }

    public boolean isDemo() {
        return demo;
    }

    public void setDemo(boolean demo) {
        this.demo = demo;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Unreachable while the class implements Cloneable; AssertionError marks that branch
            // as impossible.
            throw new AssertionError(e);
        }
    }
}
