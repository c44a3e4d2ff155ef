// Stand-in for loading the native libraries (pwnativenetsdk, voiceRecog): shadowing DeviceManager makes Robolectric
// instrument it, which turns its System.loadLibrary calls into no-ops; no method is replaced.
package com.nordaren.stub;

import com.nordaren.core.sys.DeviceManager;

import org.robolectric.annotation.Implements;

@Implements(value = DeviceManager.class, isInAndroidSdk = false)
public class ShadowDeviceManager {
}
