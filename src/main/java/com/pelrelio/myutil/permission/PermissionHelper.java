/*
 * Maps a fixed set of permission groups to Android permission names and forwards checks and
 * requests to PermissionGen. hasPermission checks only the first permission of a group. The
 * request methods pass the whole group array, the caller's request code and a rationale string
 * resource to requestPermissions. requestPermissions picks the Activity or support Fragment path.
 * The result reaches listeners registered through addListener, which receive that request code.
 */
package com.pelrelio.myutil.permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

import com.pelrelio.R;
import com.pelrelio.myutil.permission.permissiongen.PermissionGen;

public class PermissionHelper {
    /**
     * Location_wifi uses the same locationPermissions array as Location but a different rationale
     * text. hasPermission has no case for it, so it always returns false for this type.
     */
    public enum PermissionType {
        Calendar,
        Camera,
        Contacts,
        Location,
        Micro,
        Phone,
        Sensors,
        Sms,
        Storage,
        Location_wifi,
    }
    /**
     * hasPermission reads only element 0 of each array, while a request asks for every element.
     */
    private static String[] calendarPermissions = {"android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR"};
    private static String[] cameraPermissions = {"android.permission.CAMERA"};
    private static String[] contactsPermissions = {"android.permission.WRITE_CONTACTS", "android.permission.GET_ACCOUNTS",
            "android.permission.READ_CONTACTS"};
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    private static String[] microphonePermissions = {"android.permission.RECORD_AUDIO"};
    private static String[] phonePermissions = {"android.permission.READ_PHONE_STATE"};
    private static String[] sensorsPermissions = {"android.permission.BODY_SENSORS"};
    private static String[] smsPermissions = {"android.permission.READ_SMS", "android.permission.RECEIVE_WAP_PUSH",
            "android.permission.RECEIVE_MMS", "android.permission.RECEIVE_SMS", "android.permission.SEND_SMS"};
    private static String[] storagePermissions = {"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Listeners are kept in PermissionGen's static list and stay registered until removeListener
     * is called. A callback added twice is notified twice per result.
     */
    public static void addListener(PermissionCallback permissionCallback) {
        PermissionGen.addListener(permissionCallback);
    }

    /**
     * For example, Storage returns true when READ_EXTERNAL_STORAGE is granted, whatever the status
     * of WRITE_EXTERNAL_STORAGE.
     */
    public static boolean hasPermission(Activity activity, PermissionType permissionType) {
        switch (permissionType) {
            case Calendar:
                return ActivityCompat.checkSelfPermission(activity, calendarPermissions[0]) == PackageManager.PERMISSION_GRANTED;
            case Camera:
                return ActivityCompat.checkSelfPermission(activity, cameraPermissions[0]) == PackageManager.PERMISSION_GRANTED;
            case Contacts:
                return ActivityCompat.checkSelfPermission(activity, contactsPermissions[0]) == PackageManager.PERMISSION_GRANTED;
            case Location:
                return ActivityCompat.checkSelfPermission(activity, locationPermissions[0]) == PackageManager.PERMISSION_GRANTED;
            case Micro:
                return ActivityCompat.checkSelfPermission(activity, microphonePermissions[0]) == PackageManager.PERMISSION_GRANTED;
            case Phone:
                return ActivityCompat.checkSelfPermission(activity, phonePermissions[0]) == PackageManager.PERMISSION_GRANTED;
            case Sensors:
                return ActivityCompat.checkSelfPermission(activity, sensorsPermissions[0]) == PackageManager.PERMISSION_GRANTED;
            case Sms:
                return ActivityCompat.checkSelfPermission(activity, smsPermissions[0]) == PackageManager.PERMISSION_GRANTED;
            case Storage:
                return ActivityCompat.checkSelfPermission(activity, storagePermissions[0]) == PackageManager.PERMISSION_GRANTED;
            default:
                return false;
        }
    }

    public static void removeListener(PermissionCallback permissionCallback) {
        PermissionGen.removeListener(permissionCallback);
    }

    /**
     * i is the request code and i2 the rationale string resource. o is tested against both
     * Activity and the support Fragment; an object that is neither gets no request and no listener
     * callback.
     */
    @TargetApi(23)
    private void requestPermissions(Object o, String[] strArr, int i, int i2) {
        if (o instanceof Activity) {
            PermissionGen.requestActivityPermissions((Activity) o, i, strArr, i2);
        }
        if (o instanceof Fragment) {
            PermissionGen.requestFragmentPermissions((Fragment) o, i, strArr, i2);
        }
    }

    public void requestCalendar(Object o, int i) {
    }

    public void requestCamera(Object o, int i) {
    }

    public void requestContacts(Object o, int i) {
    }

    public void requestSensors(Object o, int i) {
    }

    public void requestSms(Object o, int i) {
    }

    /**
     * i is passed through unchanged and comes back to listeners as the request code.
     */
    public void requestLocation(Object o, int i) {
        requestPermissions(o, locationPermissions, i, R.string.permission_location);
    }

    public void requestMicrophone(Object o, int i) {
        requestPermissions(o, microphonePermissions, i, R.string.permission_microphone);
    }

    public void requestPhone(Object o, int i) {
        requestPermissions(o, phonePermissions, i, R.string.permission_phone);
    }

    public void requestStorage(Object o, int i) {
        requestPermissions(o, storagePermissions, i, R.string.permission_storage);
    }

    /**
     * Most types delegate to their own request method. Location_wifi calls requestPermissions
     * directly so that it can use its own rationale text.
     */
    public void requestPermission(Object o, PermissionType permissionType, int i) {
        switch (permissionType) {
            case Calendar:
                requestCalendar(o, i);
                return;
            case Camera:
                requestCamera(o, i);
                return;
            case Contacts:
                requestContacts(o, i);
                return;
            case Location:
                requestLocation(o, i);
                return;
            case Location_wifi:
                requestPermissions(o, locationPermissions, i, R.string.permission_location_wifi);
                return;
            case Micro:
                requestMicrophone(o, i);
                return;
            case Phone:
                requestPhone(o, i);
                return;
            case Sensors:
                requestSensors(o, i);
                return;
            case Sms:
                requestSms(o, i);
                return;
            case Storage:
                requestStorage(o, i);
                return;
            default:
                return;
        }
    }
}
