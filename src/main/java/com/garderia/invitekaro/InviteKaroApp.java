/*
 * Application class built on multidex support that starts Branch's automatic session handling when
 * the process is created.
 */
package com.garderia.invitekaro;

import androidx.multidex.MultiDexApplication;

import io.branch.referral.Branch;

public class InviteKaroApp extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        // Initialize the Branch SDK
        Branch.getAutoInstance(this);
    }
}
