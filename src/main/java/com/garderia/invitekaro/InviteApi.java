/*
 * Runs the app's HTTP requests and geocoding lookups on one background thread and delivers each
 * outcome on the main thread. Public methods build a URL or a geocoding query, wrap it in an
 * HttpTask or GeocodeTask and submit it to a single-thread executor, so tasks run one at a time in
 * submission order. Each task reports through a ResultCallback: onSuccess receives the result text
 * plus the caller's tag, so one callback can tell requests apart, and onError receives only a
 * message. HTTP results are the JSON response body as text, and geocoding results are a small JSON
 * object built from Geocoder address fields.
 */
package com.garderia.invitekaro;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseUser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteApi {

    /**
     * Created once in the constructor and shared by every request of this instance, so a slow
     * request delays everything queued behind it.
     */
    private ExecutorService executor;

    /**
     * Collects the whole body line by line, adding a newline after each line, then parses it as
     * one JSON object, so an array body or non-JSON text throws JSONException. The reader is
     * closed in finally even when parsing fails, but disconnecting the connection is left to the
     * caller.
     */
    public static Object readJsonResponse(HttpsURLConnection urlConnection) throws IOException, JSONException {
        BufferedReader br = null;
        try {
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            br = new BufferedReader(new InputStreamReader(in));
            String line;
            StringBuilder lines = new StringBuilder();
            while ((line = br.readLine()) != null) lines.append(line).append("\n");
            return new JSONObject(lines.toString());
        } finally {
            if (br != null) br.close();
        }
    }

    public InviteApi() {
        executor = Executors.newFixedThreadPool(1);
    }

    /**
     * Both methods run on the main thread, and tag is the int the caller passed when starting the
     * request.
     */
    public interface ResultCallback {
        void onSuccess(String result, int tag);
        void onError(String result);
    }

    private static class HttpTask implements Runnable {

        private final URL url;
        private final String authToken;
        /**
         * Left null by the short constructor, which makes run skip setting a request method and
         * writing a body.
         */
        private String body, method;
        private final ResultCallback callback;
        private final int tag;
        /**
         * result and success are written on the executor thread and read later in the lambda
         * posted to the main thread.
         */
        private String result;
        private HttpsURLConnection urlConnection;
        private boolean success;

        private final Handler handler;

        public HttpTask(URL url, String authToken, int tag, ResultCallback callback) {
            this.handler = new Handler(Looper.getMainLooper());
            this.url = url;
            this.authToken = authToken;
            this.callback = callback;
            this.tag = tag;
        }

        public HttpTask(URL url, String authToken, String body, String method, int tag, ResultCallback callback) {
            this.handler = new Handler(Looper.getMainLooper());
            this.url = url;
            this.authToken = authToken;
            this.callback = callback;
            this.tag = tag;
            this.body = body;
            this.method = method;
        }

        @Override
        public void run() {
            try {
                success = false;
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setRequestProperty("mint_token", authToken);
                if (!TextUtils.isEmpty(method)) urlConnection.setRequestMethod(method);
                if (!TextUtils.isEmpty(body)) {
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                    out.write(body);
                    out.close();
                }
                // Asking for the response code sends the request. A 2xx body is parsed and marks
                // success, and 4xx and 5xx take the error text. Any other code, such as 3xx,
                // leaves result null, so the callback gets onError(null).
                int responseCode = urlConnection.getResponseCode();
                if (responseCode >= 200 && responseCode < 300) {
                    result = InviteApi.readJsonResponse(urlConnection).toString();
                    success = true;
                }
                else if (responseCode >= 400 && responseCode < 600) {
                    result = TemplateLoader.readErrorStream(urlConnection);
                }
            }
            catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            finally {
                // Disconnect happens before the callback is posted, so callbacks never see an open
                // connection; a null callback means the outcome is simply dropped.
                if (urlConnection != null) urlConnection.disconnect();
            }
            if (callback != null) {
                handler.post(() -> {
                    if (success) callback.onSuccess(result, tag);
                    else callback.onError(result);
                });
            }
        }
    }

    /**
     * Inner class whose constructors set either latLng or address, never both, choosing reverse or
     * forward geocoding in run.
     */
    private class GeocodeTask implements Runnable {
        private final Context context;
        private LatLng latLng;
        private final ResultCallback callback;
        private final int tag;
        private String address;

        private final Handler handler;

        public GeocodeTask(Context context, LatLng latLng, ResultCallback callback, int tag) {
            this.handler = new Handler(Looper.getMainLooper());
            this.context = context;
            this.latLng = latLng;
            this.callback = callback;
            this.tag = tag;
        }

        public GeocodeTask(Context context, String address, ResultCallback callback, int tag) {
            this.handler = new Handler(Looper.getMainLooper());
            this.context = context;
            this.address = address;
            this.callback = callback;
            this.tag = tag;
        }

        @Override
        public void run() {
            // With neither a point nor a non-empty query, ERR is reported without creating a
            // Geocoder.
            if (latLng == null && TextUtils.isEmpty(address)) {
                handler.post(() -> {
                    if (callback != null) {
                        callback.onError("ERR");
                    }
                });
                return;
            }
            Geocoder c = new Geocoder(context, Locale.getDefault());
            String city = null, road = null, state = null, pinCode = null, streetAddId = null;
            try {
                // look up at most 5 matching addresses
                List<Address> addresses;
                if (latLng != null) {
                    addresses = c.getFromLocation(latLng.latitude, latLng.longitude, 5);
                } else {
                    addresses = c.getFromLocationName(address, 5);
                }
                // Merges up to five results: each field keeps the first non-null value seen, later
                // results only fill gaps, and the loop stops once all five are known. A null or
                // empty list leaves every field null.
                if (addresses != null) {
                    for (Address ad : addresses) {
                        if (streetAddId == null) streetAddId = ad.getAddressLine(0);
                        if (city == null) city = ad.getLocality();
                        if (road == null) road = ad.getThoroughfare();
                        if (state == null) state = ad.getAdminArea();
                        if (pinCode == null) pinCode = ad.getPostalCode();
                        // Cuts the first address line before the city. With "5 Main St,
                        // Springfield" and city "Springfield", indexOf gives 11 and end 10,
                        // leaving "5 Main St,". If the city is at index 0 or 1 or is not found,
                        // end is at most 0 and nothing is cut.
                        if (!TextUtils.isEmpty(city) && !TextUtils.isEmpty(streetAddId)) {
                            int end = streetAddId.indexOf(city) - 1;
                            if (end > 0) {
                                streetAddId = streetAddId.subSequence(0, end).toString();
                            }
                        }
                        if (city != null && road != null && state != null && pinCode != null && streetAddId != null) {
                            break;
                        }
                    }
                    Log.i(getClass().getSimpleName(), addresses.toString());
                } else {
                    Log.i(getClass().getSimpleName(), "addresses is null");
                }
            } catch (IOException ex) {
                Log.e(GeocodeTask.class.getSimpleName(), "IOException caught : " + ex.getMessage());
                handler.post(() -> {
                    if (callback != null) {
                        callback.onError("ERR");
                    }
                });
                return;
            }
            // Keys are street (thoroughfare), pinCode, city, state and flat (the trimmed first
            // address line), and a field that no result supplied is written as the quoted text
            // null.
            final String result = "{" +
                    "\"street\":\"" + road + "\"," +
                    "\"pinCode\":\"" + pinCode + "\"," +
                    "\"city\":\"" + city + "\"," +
                    "\"state\":\"" + state + "\"," +
                    " \"flat\":\"" + streetAddId + "\"" +
                    "}";
            handler.post(() -> {
                if (callback != null) {
                    callback.onSuccess(result, tag);
                }
            });
        }
    }

    /**
     * Each public method only queues work and returns immediately, and the outcome arrives later
     * through the callback.
     */
    public void fetchCategories(int tag, ResultCallback callback) {
        try {
            URL url = new URL("https://api.eventcards.example/mint/v1/categories");
            // The four-argument constructor leaves method and body null, so the connection's
            // default method is used with an empty mint_token header.
            executor.submit(new HttpTask(url, "", tag, callback));
        }
        catch (MalformedURLException e) { }
    }

    public void reverseGeocode(Context context, LatLng latLng, int tag, ResultCallback callback) {
        executor.submit(new GeocodeTask(context, latLng, callback, tag));
    }

    public void geocodeAddress(Context context, String address, int tag, ResultCallback callback) {
        executor.submit(new GeocodeTask(context, address, callback, tag));
    }

    public void fetchUser(int tag, FirebaseUser user, ResultCallback callback) {
        try {
            // user must be non-null, because u1() is called on the caller's thread before anything
            // is queued.
            URL url = new URL("https://api.eventcards.example/mint/v1/users/" + user.u1());
            executor.submit(new HttpTask(url, "", tag, callback));
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public void fetchExchangeRates(int tag, ResultCallback callback) {
        try {
            URL url = new URL("https://api.exchangerate-api.com/v4/latest/USD");
            executor.submit(new HttpTask(url, "", tag, callback));
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public void updateUser(String body, int tag, ResultCallback callback) {
        try {
            URL url = new URL("https://api.eventcards.example/mint/v1/users");
            // Sends body as JSON with PUT, and a null or empty body sends no content.
            executor.submit(new HttpTask(url, "", body, "PUT", tag, callback));
        }
        catch (MalformedURLException e) { }
    }
}
