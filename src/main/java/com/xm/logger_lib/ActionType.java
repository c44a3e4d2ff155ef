/*
 * Kinds of tracked action, each carrying a fixed integer code in type.
 */
package com.xm.logger_lib;

public enum ActionType {
    Login(1), Realplay(2), Playback(3), AddDev(4), Init(5), CloudPlayback(6);

    public final int type;

    ActionType(int type) {
        this.type = type;
    }
}
