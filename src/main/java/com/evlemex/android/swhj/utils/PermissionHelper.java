/*
 * Wraps support-library permission checks and requests around one context. When a permission is
 * refused, it shows a dialog that leads to the app's system settings page. Requests reach the
 * system only when the context is an Activity or a Fragment is passed, and the result arrives in
 * that component's onRequestPermissionsResult. The many show… and notify methods all open the same
 * dialog.
 */
package com.evlemex.android.swhj.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.evlemex.android.swhj.callback.ActionCallback;

/**
 * Checks and requests runtime permissions; tells the user how to grant a denied one.
 */
public class PermissionHelper {

    /**
     * Used for checks, requests and the settings dialog; requestPermission without a Fragment only
     * acts when this is an Activity.
     */
    private final Context context;

    public PermissionHelper(Context context) {
        this.context = context;
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean checkPermission(String permission) { return hasPermission(permission); }

    /** Asks for the permission; the answer arrives in the activity's onRequestPermissionsResult. */
    public void requestPermission(String permission, int requestCode, String label) {
        // Any other context makes the call a silent no-op.
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, requestCode);
        }
    }

    /** Asks for the permission, then goes on with the callback. */
    public void requestPermission(String permission, int requestCode, String label, ActionCallback callback) {
        requestPermission(permission, requestCode, label);
        // The callback runs right after the request is sent, before the user answers; a null
        // callback is skipped.
        if (callback != null) {
            callback.onAction();
        }
    }

    public void requestPermission(Fragment fragment, String permission, int requestCode, String label) {
        // The answer goes to the fragment's own onRequestPermissionsResult, not the activity's.
        fragment.requestPermissions(new String[]{permission}, requestCode);
    }

    /** Explains that the named permission is off and offers the app's settings page. */
    public void showDeniedDialog(String label) {
        // Not cancelable, so the user must pick a button, and the label names the permission in
        // the message. The button goes through DialogUtils.fire, which calls onAction among its
        // ActionCallback calls; only onAction is overridden here.
        DialogUtils.showDialog(context, "权限申请", "缺少" + label + "权限，请在设置-应用-权限中开启", "去设置", "取消", 0, 0, false,
                new ActionCallback() {
                    @Override
                    public void onAction() {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + context.getPackageName()));
                        // NEW_TASK lets the settings page open when the context is not an
                        // Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                }, null);
    }

    /**
     * This alias and those below only forward to showDeniedDialog.
     */
    public void showDeniedHint(String label) { showDeniedDialog(label); }

    public void showDeniedTip(String label) { showDeniedDialog(label); }

    public void showPermissionDenied(String label) { showDeniedDialog(label); }

    public void showPermissionDeniedTip(String label) { showDeniedDialog(label); }

    public void showPermissionDialog(String label) { showDeniedDialog(label); }

    public void showPermissionDeniedDialog(String label) { showDeniedDialog(label); }

    public void notifyDenied(String label) { showDeniedDialog(label); }
}
