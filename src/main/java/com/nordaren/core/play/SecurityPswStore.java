/*
 * Keeps two static maps from camera id to password, one for custom and one for default passwords,
 * all behind the class lock.
 */
package com.nordaren.core.play;

import java.util.HashMap;

/**
 * The security passwords last set per camera in a play session, so the next session of the same
 * camera can apply them again. Cleared on logout.
 */
public class SecurityPswStore {

    /**
     * Static, so every controller shares them for the life of the process until clear runs.
     */
    private static final HashMap<Integer, String> customPsws = new HashMap<>();
    private static final HashMap<Integer, String> defaultPsws = new HashMap<>();

    public static synchronized void saveCustomPsw(int cameraId, String psw) {
        // A later save for the same camera replaces the earlier one.
        customPsws.put(cameraId, psw);
    }

    public static synchronized void saveDefaultPsw(int cameraId, String psw) {
        defaultPsws.put(cameraId, psw);
    }

    public static synchronized String getCustomPsw(int cameraId) {
        // Returns null when nothing was saved for the camera.
        return customPsws.get(cameraId);
    }

    public static synchronized void clear() {
        customPsws.clear();
        defaultPsws.clear();
    }
}
