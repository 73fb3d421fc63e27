package com.garderia.invitekaro.view;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garderia.invitekaro.R;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.List;

/**
 * The venue picker started by FormFragment (request 21): a search box over the list of places.
 * With an empty search the place nearest to the device's last known location comes first; typing
 * narrows the list by name or address. A tap on a place (PlacesAdapter) returns it as "places".
 */
public class GooglePlacesActivity extends AppCompatActivity implements TextWatcher {

    private PlacesClient placesClient;
    private PlacesAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.google_places_activity);
        placesClient = Places.createClient(this);
        adapter = new PlacesAdapter(this);
        RecyclerView list = findViewById(R.id.recycler_view);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        EditText search = findViewById(R.id.search);
        search.addTextChangedListener(this);
        // The empty query fills the list at start, so the nearest place comes first before
        // anything is typed.
        showPlaces("");
    }

    private void showPlaces(String query) {
        // Cleared first so that each query replaces the previous rows instead of adding to them.
        adapter.clear();
        List<Place> places = placesClient.findPlaces(query);
        // A query of only spaces counts as empty, so "  " also puts the nearest place first.
        if (query.trim().isEmpty()) {
            Place nearby = nearbyPlace();
            if (nearby != null) {
                // The nearest place is taken out of the results so it is not listed twice, once at
                // the top and once in its usual spot.
                places.remove(nearby);
                adapter.addPlace(nearby);
            }
        }
        adapter.addPlaces(places);
    }

    /** The listed place nearest to the newest last known location, or null without one. */
    private Place nearbyPlace() {
        // Without coarse location permission there is no nearby place, and the list holds only the
        // query results.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
            return null;
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location newest = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                // Keeps the fix with the latest time across the enabled providers and skips
                // providers with no fix. For example, fixes at 1000 ms and 2000 ms keep the one at
                // 2000 ms.
                if (location != null && (newest == null || location.getTime() > newest.getTime()))
                    newest = location;
            }
        } catch (SecurityException e) {
            // getLastKnownLocation throws SecurityException without location permission, and that
            // is treated as having no location.
            return null;
        }
        return newest == null ? null : placesClient.findNearest(newest.getLatitude(), newest.getLongitude());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit runs the search again with the whole text.
        showPlaces(s.toString());
    }
}
