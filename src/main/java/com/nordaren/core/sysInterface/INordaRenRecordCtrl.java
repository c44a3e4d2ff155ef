/*
 * Record controls: start takes a path and file name, stop reports through a String listener, and
 * record events have register and unregister calls.
 */
package com.nordaren.core.sysInterface;

public interface INordaRenRecordCtrl {
    boolean isRecording();

    boolean reigsterOnXmRecordEventListener(OnXmRecordEventListener listener);

    boolean unregisterOnXmRecordEventListener(OnXmRecordEventListener listener);

    boolean xmRecord(String path, String filename);

    void xmStopRecord(OnXmListener<String> listener);
}
