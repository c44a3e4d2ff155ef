/*
 * Callback the play controls fire to ask the page for a snapshot.
 */
package com.pelrelio.activity.play;

public interface CaptureListener {
    void onCapture();
}
