/*
 * Fetches a JSON document over HTTPS on a background thread and hands the parsed JSONObject to the
 * starting Activity on the main thread. Delivery happens only if that Activity implements
 * JsonResultListener and is not finishing. The Activity is held through a WeakReference, so the
 * task does not keep it alive. Any URL, network or parse failure is logged and delivered as a null
 * result.
 */
package com.garderia.invitekaro;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonFetchTask extends AsyncTask<String, Void, JSONObject> {
    private WeakReference<Activity> activityRef;

    public interface JsonResultListener {
        void onJsonReceived(JSONObject json);
    }

    public JsonFetchTask(@NonNull Activity  activity){
        activityRef = new WeakReference<Activity>(activity);
    }

    @Override
    protected JSONObject doInBackground(String... strings) {

        JSONObject jsonObject = null;
        HttpsURLConnection urlConnection = null;
        BufferedReader reader = null;

        try {
            URL url = new URL(strings[0]);
            urlConnection = (HttpsURLConnection) url.openConnection();
            reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(urlConnection.getInputStream())));
            StringBuilder builder = new StringBuilder();
            String line;
            while (!isCancelled() && (line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }

            jsonObject = new JSONObject(builder.toString());

        } catch (MalformedURLException e) {
            Log.e("AUTLog", "MalformedURLException caught : " + e.getMessage());
        } catch (IOException e) {
            Log.e("AUTLog", "IOException caught : " + e.getMessage());
        } catch (JSONException e){
            Log.e("AUTLog", "JSONException caught : " + e.getMessage());
        } finally {

            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {

                }
            }

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return jsonObject;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // AsyncTask skips this method after a cancel, so a cancelled fetch reaches no listener.
        Activity activity = activityRef.get();
        if(activity != null && !activity.isFinishing() && activity instanceof JsonResultListener){
            ((JsonResultListener) activity).onJsonReceived(result);
        }

    }
}
