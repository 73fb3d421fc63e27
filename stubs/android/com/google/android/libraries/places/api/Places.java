/*
 * Stand-in for Google Places' entry point (com.google.android.libraries.places, not served by the
 * registry): hands out the local PlacesClient stand-in.
 */
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

public final class Places {

    private Places() {
    }

    public static PlacesClient createClient(Context context) {
        return new PlacesClient();
    }
}
