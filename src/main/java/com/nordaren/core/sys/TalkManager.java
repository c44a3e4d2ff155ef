/*
 * Stores the camera id given at construction and declares no other members.
 */
package com.nordaren.core.sys;

import com.nordaren.core.sysInterface.IXmTalkManager;

/**
 * Intercom session of one camera.
 */
public class TalkManager implements IXmTalkManager {

    private final int cameraId;

    public TalkManager(int cameraId) {
        this.cameraId = cameraId;
    }
}
