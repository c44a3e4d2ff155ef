/*
 * Handles runtime permission requests for Activities and support Fragments and reports the outcome
 * to a static list of PermissionCallback listeners, as a granted flag plus the request code.
 * requestPermissionsInternal reports granted at once when PermissionUtils.isOverMarshmallow is
 * false or nothing is missing. Otherwise it asks the system for the permissions not yet granted,
 * after a rationale dialog where needed. The host must forward its permission result callback to
 * onActivityPermissionsResult or onFragmentPermissionsResult. Those feed handlePermissionResult,
 * which notifies every listener.
 */
package com.pelrelio.myutil.permission.permissiongen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

import com.pelrelio.R;
import com.pelrelio.myutil.log.AppLog;
import com.pelrelio.myutil.permission.PermissionCallback;
import com.pelrelio.myutil.permission.permissiongen.utils.PermissionUtils;
import com.pelrelio.widget.dialog.InfoDialog;

import java.util.ArrayList;
import java.util.List;

public class PermissionGen {

    /**
     * Every listener receives every result, so each one has to tell its own requests apart by
     * request code.
     */
    private static List<PermissionCallback> listeners = new ArrayList<>();

    /**
     * Holds only the most recent rationale dialog; each showRationaleDialog call replaces it.
     */
    private static InfoDialog dialog;

    public static void requestActivityPermissions(Activity activity, int requestCode, String[] permissions, int rationaleMessage) {
        requestPermissionsInternal(activity, requestCode, permissions, rationaleMessage);
    }

    public static void onActivityPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        handlePermissionResult(activity, requestCode, permissions, grantResults);
    }

    private static void showRationaleDialog(Context context, int rationaleMessage, InfoDialog.ConfirmListener mListener) {
        // The dialog has only an OK button and ignores touches outside it. Confirming it is what
        // starts the system permission request.
        dialog = new InfoDialog(context);
        dialog.setContentText(rationaleMessage);
        dialog.setOkButton(R.string.confirm, mListener);
        dialog.hideCancelButton();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static void requestFragmentPermissions(Fragment app, int requestCode, String[] permissions, int rationaleMessage) {
        requestPermissionsInternal(app, requestCode, permissions, rationaleMessage);
    }

    public static void onFragmentPermissionsResult(Fragment app, int requestCode, String[] permissions, int[] grantResults) {
        handlePermissionResult(app, requestCode, permissions, grantResults);
    }

    public static void addListener(PermissionCallback listener) {
        if (listeners != null) {
            listeners.add(listener);
        }
    }

    public static void removeListener(PermissionCallback listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    private static void notifyPermissionsDenied(Object object, int requestCode) {
        if (listeners != null) {
            for (PermissionCallback listener : listeners) {
                listener.onPermissionResult(false, requestCode);
            }
        }
    }

    private static void notifyPermissionsGranted(Object object, int requestCode) {
        if (listeners != null) {
            for (PermissionCallback listener : listeners) {
                listener.onPermissionResult(true, requestCode);
            }
        }
    }

    @TargetApi(23)
    private static void requestPermissionsInternal(final Object object, final int requestCode, String[] permissions, final int rationaleMessage) {
        if (!PermissionUtils.isOverMarshmallow()) {
            notifyPermissionsGranted(object, requestCode);
            return;
        }
        // Only the permissions that findDeniedPermissions reports as not granted are requested, so
        // a partly granted group asks again only for the rest.
        List<String> deniedPermissions = PermissionUtils.findDeniedPermissions(PermissionUtils.getActivity(object), permissions);
        if (deniedPermissions.size() > 0) {
            // For an Activity, the rationale dialog is always shown before asking. The
            // shouldShowRequestPermissionRationale result is only logged.
            if (object instanceof Activity) {
                AppLog.log("AAAAA  ===shouldShowRequestPermissionRationale:"+
                        ActivityCompat.shouldShowRequestPermissionRationale((Activity) object, deniedPermissions.get(0)));
                showRationaleDialog((Context) object, rationaleMessage, new InfoDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        ActivityCompat.requestPermissions((Activity) object,
                                deniedPermissions.toArray(new String[deniedPermissions.size()]), requestCode);
                    }
                });
            } else if (object instanceof Fragment) {
                // For a Fragment, the dialog is shown only when
                // shouldShowRequestPermissionRationale returns false for the first denied
                // permission. Otherwise the request goes straight to the system.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(((Fragment) object).getActivity(), deniedPermissions.get(0)))
                    showRationaleDialog(((Fragment) object).getActivity(), rationaleMessage, new InfoDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            ((Fragment)object).requestPermissions(deniedPermissions.
                                    toArray(new String[deniedPermissions.size()]),requestCode);
                        }
                    });
                else
                    ((Fragment)object).requestPermissions(deniedPermissions.
                            toArray(new String[deniedPermissions.size()]),requestCode);
            } else {
                // Any host that is neither an Activity nor a support Fragment throws.
                // PermissionHelper passes only those two types.
                throw new IllegalArgumentException(object.getClass().getName() + " is not supported");
            }
        } else {
            notifyPermissionsGranted(object, requestCode);
        }
    }

    /**
     * For example, permissions {A, B} with results {GRANTED, DENIED} give a denied list of [B], so
     * listeners receive false.
     */
    private static void handlePermissionResult(Object object, int requestCode, String[] permissions, int[] grantResults) {
        List<String> deniedPermissions = new ArrayList<>();
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permissions[i]);
            }
        }

        // An empty result array, which the system delivers when the request is interrupted, is
        // treated as denied.
        if (deniedPermissions.size() > 0 || grantResults.length == 0) {
            notifyPermissionsDenied(object, requestCode);
        } else {
            notifyPermissionsGranted(object, requestCode);
        }
    }
}
