/*
 * Implements every WorkTask call as an empty method, so starting, resuming, pausing or exiting
 * this work does nothing. A controller can still drive it like any other work.
 */
package com.nordaren.core.sys;

/**
 * AP adding: the phone joins the camera's own hotspot and the camera is configured from that
 * screen, so this work has no credentials to send and nothing to search for.
 */
public class ApWork implements WorkTask {

    public ApWork() {
    }

    @Override
    public void start() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void exitSend() {
    }

    @Override
    public void exitSearch() {
    }
}
