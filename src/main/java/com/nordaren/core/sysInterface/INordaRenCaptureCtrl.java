/*
 * Declares one capture call taking a path, a file name and a String listener.
 */
package com.nordaren.core.sysInterface;

public interface INordaRenCaptureCtrl {
    boolean xmCapture(String path, String filename, OnXmListener<String> listener);
}
