/*
 * Lifecycle contract that works implement. In LanWork and ConfigWifiWork, start and resume begin
 * work, pause stops it, and the exits stop it for good.
 */
package com.nordaren.core.sys;

/**
 * One provisioning work: an optional send phase (Wi-Fi credentials to the camera) and a search
 * phase (looking for the camera on the LAN), each of which can be exited on its own.
 */
public interface WorkTask {
    void start();

    void resume();

    void pause();

    void exitSend();

    void exitSearch();
}
