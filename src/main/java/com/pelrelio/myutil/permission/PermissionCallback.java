/*
 * Reports whether the permission request with the given request code was granted.
 */
package com.pelrelio.myutil.permission;

public interface PermissionCallback {
    void onPermissionResult(boolean granted, int requestCode);
}
