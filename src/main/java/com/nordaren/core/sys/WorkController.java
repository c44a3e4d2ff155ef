/*
 * Single callback a work uses; LanWork passes each accepted camera's uuid here.
 */
package com.nordaren.core.sys;

/**
 * What a provisioning work calls back once it has found a camera to add.
 */
public interface WorkController {
    void startBind(String xmid);
}
