/*
 * Stand-in for Google Places' client (com.google.android.libraries.places, not served by the
 * registry). It calls no outside service: it searches a small local list of places by name and
 * finds the one nearest to a point.
 */
package com.google.android.libraries.places.api.net;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class PlacesClient {

    private static final List<Place> PLACES = Arrays.asList(
            new Place("The Leela Palace", "23 Old Airport Road, Kodihalli, Bengaluru, Karnataka 560008", new LatLng(12.9606, 77.6484)),
            new Place("Taj Mahal Palace", "Apollo Bunder, Colaba, Mumbai, Maharashtra 400001", new LatLng(18.9217, 72.8330)),
            new Place("ITC Maratha", "Sahar Road, Andheri East, Mumbai, Maharashtra 400099", new LatLng(19.1060, 72.8710)),
            new Place("Rambagh Palace", "Bhawani Singh Road, Jaipur, Rajasthan 302005", new LatLng(26.8981, 75.8078)),
            new Place("Siri Fort Auditorium", "August Kranti Marg, Siri Fort, New Delhi, Delhi 110049", new LatLng(28.5507, 77.2190)),
            new Place("Chowmahalla Palace", "Khilwat, Hyderabad, Telangana 500002", new LatLng(17.3578, 78.4717)),
            new Place("Kalakshetra Auditorium", "Thiruvanmiyur, Chennai, Tamil Nadu 600041", new LatLng(12.9866, 80.2574)),
            new Place("Science City Convention Centre", "JBS Haldane Avenue, Kolkata, West Bengal 700046", new LatLng(22.5392, 88.3960)));

    public PlacesClient() {
    }

    /** The places whose name or address contains every word of the query, ignoring case. */
    public List<Place> findPlaces(String query) {
        String[] words = query == null ? new String[0] : query.trim().toLowerCase(Locale.ROOT).split("\\s+");
        List<Place> found = new ArrayList<>();
        for (Place place : PLACES) {
            String text = (place.getName() + " " + place.getAddress()).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words)
                if (!word.isEmpty() && !text.contains(word)) all = false;
            if (all) found.add(place);
        }
        return found;
    }

    /** The listed place closest to the point (by straight-line degrees, fine at city scale). */
    public Place findNearest(double latitude, double longitude) {
        Place nearest = null;
        double best = Double.MAX_VALUE;
        for (Place place : PLACES) {
            double dLat = place.getLatLng().latitude - latitude, dLng = place.getLatLng().longitude - longitude;
            double d = dLat * dLat + dLng * dLng;
            if (d < best) {
                best = d;
                nearest = place;
            }
        }
        return nearest;
    }
}
