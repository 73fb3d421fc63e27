/*
 * Stand-in for the device's Google Play services, which Robolectric's device lacks: the part of
 * play-services-basement 17.0.0's availability check (GooglePlayServicesUtilLight, private
 * zza(Context, boolean, int)) that looks at the installed Play services and Play Store packages,
 * their Google signatures, versions and enabled state. The device here has them, current and
 * enabled. The check's first part, the app manifest's com.google.android.gms.version meta-data,
 * runs as on a device. Registered for every test and the start runner in robolectric.properties.
 */
package com.garderia.invitekaro.shadows;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayServicesUtilLight.class)
public class ShadowPlayServices {
    @Implementation
    protected static int zza(Context context, boolean playStoreNeeded, int minVersion) {
        // Answers SUCCESS whatever minVersion and playStoreNeeded ask, so no test meets the
        // missing, outdated or disabled cases.
        return ConnectionResult.SUCCESS;
    }
}
