/*
 * Callback the play controls fire to start or stop recording.
 */
package com.pelrelio.activity.play;

public interface RecordListener {
    void onRecordToggle();
}
