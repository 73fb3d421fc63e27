/*
 * Stand-in for the device's platform geocoder (the backend of android.location.Geocoder, which
 * Robolectric's device lacks). A point is answered with the address of the nearest venue of the
 * Places stand-in's own list (PlacesClient.findNearest): its address line, and the city and state
 * read from its "street, ..., city, state PIN" form. Registered for every test and the start runner
 * in robolectric.properties.
 */
package com.garderia.invitekaro.shadows;

import android.location.Address;
import android.location.Geocoder;

import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Always reports a geocoder, so callers take the lookup path and not their fallback for a device
 * without one.
 */
@Implements(Geocoder.class)
public class ShadowGeocoder {
    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Place place = new PlacesClient().findNearest(latitude, longitude);
        // Needs at least two ", " parts. "street, city, state 560001" gives locality "city" and
        // admin area "state", with the trailing PIN digits removed.
        String[] parts = place.getAddress().split(", ");
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, place.getAddress());
        address.setLocality(parts[parts.length - 2]);
        address.setAdminArea(parts[parts.length - 1].replaceAll(" \\d+$", ""));
        address.setLatitude(place.getLatLng().latitude);
        address.setLongitude(place.getLatLng().longitude);
        // maxResults is ignored: the answer is always the single nearest venue, never an empty
        // list.
        return Collections.singletonList(address);
    }
}
