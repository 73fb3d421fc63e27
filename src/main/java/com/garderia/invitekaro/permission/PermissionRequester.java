/*
 * Checks and requests runtime permissions for a host activity and reports outcomes to one
 * PermissionCallback. requestPermissions either answers at once, asks the system directly with
 * request code 1, or launches PermissionDialogActivity with code 3 when a rationale is due; the
 * host passes those answers to handlePermissionResult and handleActivityResult. A denied storage
 * permission shows a toast and, on Lollipop and later, calls finishAffinity instead of the
 * callback.
 */
package com.garderia.invitekaro.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.garderia.invitekaro.AppUtils;
import com.garderia.invitekaro.R;

import java.util.ArrayList;
import java.util.Arrays;

public class PermissionRequester {

    /**
     * Permissions treated as critical here and by PermissionDialogActivity's check.
     */
    public static final String[] STORAGE_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Activity activity;
    /**
     * Holds only the permissions found not granted on the last request.
     */
    private String[] pendingPermissions;
    private PermissionCallback callback;

    public PermissionRequester(Activity activity) {
        this.activity = activity;
    }

    private void launchPermissionDialog(String[] pendingPermission) {
        Intent intent = new Intent(activity, PermissionDialogActivity.class);
        intent.putExtra("RequestPermission", pendingPermission);
        this.activity.startActivityForResult(intent, 3);
    }

    /**
     * Below API 23 permissions are granted at install time, so this reports true.
     */
    public boolean hasPermission(String permission) {
        if (Build.VERSION.SDK_INT >= 23) {
            return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code skips callbacks; the method still returns true for code 3 so the
        // caller treats it as consumed.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 3) {
                // With null data, permissions and results stay null and the callback receives
                // nulls.
                String[] permissions = null;
                boolean[] results = null;
                boolean criticalDenied = false;
                if (data != null) {
                    permissions = data.getStringArrayExtra("PermReq");
                    results = data.getBooleanArrayExtra("PermResult");
                    criticalDenied = data.getBooleanExtra("CriticalPermDenied", false);
                }
                if (criticalDenied) {
                    Toast.makeText(activity, R.string.critical_permission_denied, Toast.LENGTH_LONG).show();
                    if (AppUtils.isAtLeastLollipop()) {
                        Log.e("PermissionLog", "finishing and removing task");
                        activity.finishAffinity();
                    }
                } else {
                    if (callback != null) {
                        // The first argument is null here; it is non-null only when
                        // requestPermissions answers without asking.
                        callback.onPermissionResult(null, permissions, results);
                    }
                }
                return true;
            }
            return false;
        }


        return requestCode == 3;
    }

    /**
     * Hands the system dialog's answer (request code 1) on as handleActivityResult does the
     * permission dialog's: a denied storage permission closes the task, else the callback gets it.
     */
    public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 1) {
            return;
        }
        boolean[] results = new boolean[grantResults.length];
        boolean criticalDenied = false;
        for (int i = 0; i < grantResults.length; i++) {
            results[i] = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            // A permission counts as critical only when it is denied and listed in
            // STORAGE_PERMISSIONS; one such denial among any number of grants sets the flag.
            criticalDenied |= !results[i] && Arrays.asList(STORAGE_PERMISSIONS).contains(permissions[i]);
        }
        handleActivityResult(3, Activity.RESULT_OK, new Intent().putExtra("PermReq", permissions)
                .putExtra("PermResult", results).putExtra("CriticalPermDenied", criticalDenied));
    }

    public void requestPermissions(String[] permissions) {
        // Before Marshmallow nothing is asked; every requested permission goes back in the first
        // argument with null results.
        if (!AppUtils.isAtLeastMarshmallow()) {
            if (callback != null) {
                callback.onPermissionResult(permissions, null, null);
            }
            return;
        }
        ArrayList<String> denied = new ArrayList<>(permissions.length);
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            if (androidx.core.content.ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }

        boolean showRationale = false;
        if (denied.size() > 0) {
            // The assignment inside toArray stores the denied subset in pendingPermissions and
            // fills it.
            denied.toArray(pendingPermissions = new String[denied.size()]);
            for (int i = 0; i < pendingPermissions.length; i++) {
                // Once one denied permission needs a rationale, the flag stays true for the rest.
                if (!showRationale) {
                    showRationale = activity.shouldShowRequestPermissionRationale(pendingPermissions[i]);
                }
            }
            if (showRationale) {
                launchPermissionDialog(pendingPermissions);
            } else {
                // The system request covers every permission passed in, not just the denied ones;
                // its answer comes back through handlePermissionResult with code 1.
                activity.requestPermissions(permissions, 1);
            }
        } else {
            if (callback != null) {
                callback.onPermissionResult(permissions, null, null);
            }
        }
    }

    public void setCallback(PermissionCallback callback) {
        this.callback = callback;
    }

    public interface PermissionCallback {
        /**
         * Either pendingPermissions is set with the other two null, when no request was needed, or
         * permissions and results are set as parallel arrays.
         */
        void onPermissionResult(String[] pendingPermissions, String[] permissions, boolean[] results);
    }
}
