/*
 * Declares a single notification, onReady, with no arguments or result.
 */
package com.pelrelio.activity.main;

public interface MainCallback {
    void onReady();
}
