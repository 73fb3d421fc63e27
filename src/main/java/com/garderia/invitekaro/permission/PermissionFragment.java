/*
 * Shows the heading and rationale for one permission, taken from the arguments the dialog activity
 * supplies, with two buttons: one asks the host activity to open the app settings screen, the
 * other tells the listener the permission was handled so the activity moves on to the next one.
 */
package com.garderia.invitekaro.permission;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garderia.invitekaro.R;

public class PermissionFragment extends Fragment implements View.OnClickListener {
    /**
     * Assigned in onActivityCreated, so it is null before then.
     */
    private PermissionDialogActivity activity;
    private String title;
    private String rationale;

    private String permReq;
    private PermissionListener permissionListener;

    public interface PermissionListener {
        void onPermissionHandled(String permReq);
    }

    public void setListener(PermissionListener permissionListener) {
        this.permissionListener = permissionListener;
    }

    private TextView permissionHeading;
    private TextView permissionRationale;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getArguments();
        // Keys match the bundle built by PermissionDialogActivity.buildArguments; title and
        // rationale may be null there.
        permReq = extras.getString("PermReq");
        title = extras.getString("Title");
        rationale = extras.getString("Rationale");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.permission_fragment, container, false);
        view.findViewById(R.id.settings).setOnClickListener(this);
        view.findViewById(R.id.task_button).setOnClickListener(this);
        permissionHeading = (TextView) view.findViewById(R.id.permission_heading);
        permissionRationale = (TextView) view.findViewById(R.id.permission_rationale);
        permissionHeading.setText(title);
        permissionRationale.setText(rationale);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast throws ClassCastException if the host is any other activity.
        activity = (PermissionDialogActivity) getActivity();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.settings:
                // The settings screen is started by the activity, so its result goes to the
                // activity's onActivityResult rather than this fragment's.
                activity.openAppSettings();
                break;
            case R.id.task_button:
                // With no listener set the click is ignored.
                if (permissionListener != null) {
                    permissionListener.onPermissionHandled(permReq);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only logs; results of the settings screen are handled by the activity.
        Log.e("PermissionLog", "PermissionFragment onActivityResult called");
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
