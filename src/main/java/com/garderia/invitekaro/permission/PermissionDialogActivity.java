/*
 * Walks a list of runtime permissions passed in the intent, showing one rationale fragment at a
 * time for each permission not yet granted. permIndex marks the current permission and permResults
 * records which were found granted; both survive recreation through the saved state. The fragment
 * either opens the app settings screen, whose return re-walks the list, or reports the permission
 * handled, which moves on. Every exit sets RESULT_OK with the permission list, the results array
 * and whether a storage permission is still denied, for PermissionRequester to read.
 */
package com.garderia.invitekaro.permission;

import android.Manifest;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.garderia.invitekaro.R;

public class PermissionDialogActivity extends AppCompatActivity implements PermissionFragment.PermissionListener {
    boolean[] permResults;
    String[] todoPermissions;
    private int permIndex = 0;
    /**
     * Set by checkForCriticalPermissions before each result is sent.
     */
    private boolean criticalDenied = false;
    private FragmentManager fragmentManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("LifeCycleLog", "onCreate called");
        // Restoring the index before reading the intent lets a recreated activity resume at the
        // permission it was showing.
        if (savedInstanceState != null) {
            this.permIndex = savedInstanceState.getInt("IndexKey", 0);
        }
        setContentView(R.layout.permission_dialog_activity);
        getDataFromIntent(savedInstanceState);
        // getDataFromIntent may already have called finish for an empty list, and setFragment
        // would then index an empty array.
        if (isFinishing()) {
            return;
        }

        fragmentManager = getFragmentManager();
        setFragment();
    }

    private void getDataFromIntent(Bundle savedInstanceState) {
        Intent intent = getIntent();
        todoPermissions = intent.getStringArrayExtra("RequestPermission");
        // An empty or missing list ends the activity at once; onCreate then stops before setFragment.
        if (todoPermissions == null || todoPermissions.length <= 0) {
            Log.e("LifecycleLog", "calling finish from getDataFromIntent");
            finish();
            return;
        }
        if (savedInstanceState != null) {
            // The saved array keeps results gathered before recreation instead of starting over
            // with all false.
            permResults = savedInstanceState.getBooleanArray("GrantedKey");
        } else {
            permResults = new boolean[todoPermissions.length];
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("IndexKey", permIndex);
        outState.putBooleanArray("GrantedKey", permResults);
    }

    /**
     * criticalDenied is reset first, then set true at the first entry of
     * PermissionRequester.STORAGE_PERMISSIONS found denied, which ends the scan.
     */
    private void checkForCriticalPermissions() {
        this.criticalDenied = false;
        for (int i = 0; i < PermissionRequester.STORAGE_PERMISSIONS.length; i++) {
            if (criticalDenied) {
                return;
            }
            if (checkSelfPermission(PermissionRequester.STORAGE_PERMISSIONS[i]) == PackageManager.PERMISSION_DENIED) {
                criticalDenied = true;
                return;
            }
        }
    }

    private Bundle buildArguments() {
        Resources resources = getResources();
        String permission = todoPermissions[permIndex];
        // Skips permissions already granted, marking each true. Example: with three permissions
        // where the first two are granted and permIndex is 0, the loop marks indexes 0 and 1 and
        // stops at 2; if all three were granted it returns null once the index reaches 3.
        while (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            permResults[permIndex] = true;
            if (++permIndex == todoPermissions.length) {
                return null;
            }
            permission = todoPermissions[permIndex];
        }
        String title = null, rationale = null;
        // A permission not in this chain still gets a bundle, with null title and rationale.
        if (permission.equals(Manifest.permission.CAMERA)) {
            title = resources.getString(R.string.camera_permission_heading);
            rationale = resources.getString(R.string.camera_permission_rationale);
        } else if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
            title = resources.getString(R.string.record_audio_permission_heading);
            rationale = resources.getString(R.string.record_audio_permission_rationale);
        } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            title = resources.getString(R.string.write_external_storage_permission_heading);
            rationale = resources.getString(R.string.write_external_storage_permission_rationale);
        } else if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            title = resources.getString(R.string.location_permission_heading);
            rationale = resources.getString(R.string.location_permission_rationale);
        } else if (permission.equals(Manifest.permission.READ_CONTACTS)) {
            title = resources.getString(R.string.contact_permission_heading);
            rationale = resources.getString(R.string.contact_permission_rationale);
        }
        Bundle bundle = new Bundle();
        bundle.putString("PermReq", permission);
        bundle.putString("Title", title);
        bundle.putString("Rationale", rationale);
        return bundle;
    }

    public void setFragment() {
        Bundle arguments = buildArguments();
        // null means every remaining permission is granted, so the walk is done and the result
        // goes back to the caller.
        if (arguments == null) {
            // setting result and finishing
            Log.e("PermissionLog", "setFragment arguments is null setting result and finishing");
            Intent intent = new Intent();
            intent.putExtra("PermReq", todoPermissions);
            intent.putExtra("PermResult", permResults);
            intent.putExtra("CriticalPermDenied", criticalDenied);
            setResult(RESULT_OK, intent);
            finish();
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        PermissionFragment permissionFragment = new PermissionFragment();
        permissionFragment.setListener(this);
        permissionFragment.setArguments(arguments);
        // replace swaps out the previous permission's fragment in the same container.
        transaction.replace(R.id.fragmentContainer, permissionFragment);
        transaction.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("LifeCycleLog", "onActivityResult called");
        Log.e("PermissionLog", "PermissionDialogActivity onActivityResult called");
        // Code 6 is the one openAppSettings uses, so this is the return from the system settings
        // screen.
        if (requestCode == 6) {
            checkForCriticalPermissions();
            if (permIndex < todoPermissions.length) {
                Log.e("PermissionLog", "onActivityResult : going to set new fragment");
                // Restarting at index 0 lets buildArguments re-check every permission, since the
                // user may have granted or revoked any of them in settings.
                permIndex = 0;
                setFragment();
            } else {
                Log.e("PermissionLog", "onActivityResult : setting result and finishing the dialog activity");
                Intent intent = new Intent();
                intent.putExtra("PermReq", todoPermissions);
                intent.putExtra("PermResult", permResults);
                intent.putExtra("CriticalPermDenied", criticalDenied);
                setResult(RESULT_OK, intent);
                finish();
            }
        } else {
            Log.e("PermissionLog", "onActivityResult : requestCode did not match");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPermissionHandled(String permReq) {
        checkForCriticalPermissions();
        // Moves to the next index without marking the handled permission, so its result stays
        // false; the last one ends the activity with the result.
        if (permIndex < todoPermissions.length - 1) {
            Log.e("PermissionLog", "onCancelRequest setting next fragment");
            permIndex++;
            setFragment();
        } else {
            // set result and finish
            Log.e("PermissionLog", "onCancelRequest setting result and finishing");
            Intent intent = new Intent();
            intent.putExtra("PermReq", todoPermissions);
            intent.putExtra("PermResult", permResults);
            intent.putExtra("CriticalPermDenied", criticalDenied);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e("LifeCycleLog", "onStart called");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e("LifeCycleLog", "onStop called");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("LifeCycleLog", "onDestroy called");

    }

    @Override
    public void onBackPressed() {
        Log.e("LifeCycleLog", "onBackPressed called");
        // The result is set before super.onBackPressed closes the activity, so a back press still
        // returns RESULT_OK with the current results.
        checkForCriticalPermissions();
        Intent intent = new Intent();
        intent.putExtra("PermReq", todoPermissions);
        intent.putExtra("PermResult", permResults);
        intent.putExtra("CriticalPermDenied", criticalDenied);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e("LifeCycleLog", "onPause called");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("LifeCycleLog", "onResume called");
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Log.e("LifeCycleLog", "onRestart called");
    }

    /**
     * Opens this app's system details screen; its return arrives in onActivityResult with request
     * code 6.
     */
    public void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        this.startActivityForResult(intent, 6);
    }
}
