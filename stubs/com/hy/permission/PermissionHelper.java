// Stand-in for the runtime-permission helper (com.hy.permission), which no registry serves:
// a small working one on the Android API.
package com.hy.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    private static final int REQUEST_CODE = 7001;
    private Activity activity;
    private OnPermissionCallback callback;
    private String[] asked;

    public static PermissionHelper getInstance(Activity activity, OnPermissionCallback callback) {
        PermissionHelper helper = new PermissionHelper();
        helper.activity = activity;
        helper.callback = callback;
        return helper;
    }

    /** Asks for those not granted yet, after an explanation where the rationale should show. */
    public void request(String[] permissions) {
        asked = permissions;
        String[] declined = declinedPermissions(activity, permissions);
        if (declined.length == 0) {
            callback.onNoPermissionNeeded();
            return;
        }
        for (String permission : declined) {
            if (activity.shouldShowRequestPermissionRationale(permission)) {
                callback.onPermissionNeedExplanation(permission);
                return;
            }
        }
        activity.requestPermissions(declined, REQUEST_CODE);
    }

    public void requestAfterExplanation(String permission) {
        activity.requestPermissions(new String[]{permission}, REQUEST_CODE);
    }

    public static String[] declinedPermissions(Context context, String[] permissions) {
        return withState(context, permissions, PackageManager.PERMISSION_DENIED);
    }

    private static String[] withState(Context context, String[] permissions, int state) {
        List<String> found = new ArrayList<>();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) == state) {
                found.add(permission);
            }
        }
        return found.toArray(new String[0]);
    }

    /** A declined one whose rationale no longer shows is declined for good. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        String[] declined = declinedPermissions(activity, permissions);
        callback.onPermissionGranted(withState(activity, permissions, PackageManager.PERMISSION_GRANTED));
        callback.onPermissionDeclined(declined);
        for (String permission : declined) {
            if (!activity.shouldShowRequestPermissionRationale(permission)) {
                callback.onPermissionReallyDeclined(permission);
                return;
            }
        }
    }

    public void openSettingsScreen() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void onActivityForResult(int requestCode) {
        if (requestCode == REQUEST_CODE) {
            request(asked);
        }
    }
}
