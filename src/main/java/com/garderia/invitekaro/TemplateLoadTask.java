/*
 * Fetches one invitation template by id on an AsyncTask and hands the parsed JSON to the activity
 * that started it. doInBackground downloads and parses the template. The framework then calls
 * onPostExecute, or onCancelled if cancel was requested, and both run on the main thread. The
 * activity is held weakly and is notified only if it still exists, is not finishing and implements
 * TemplateListener.
 */
package com.garderia.invitekaro;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class TemplateLoadTask extends AsyncTask<Void, Void, JSONObject> {

    private WeakReference<Activity> activityRef;
    private String templateId;

    public interface TemplateListener {
        void onTemplateLoaded(boolean cancelled, JSONObject jsonObject);
    }

    public TemplateLoadTask(Activity activity, String templateId) {
        activityRef = new WeakReference<>(activity);
        this.templateId = templateId;
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        // An empty id returns null without any request, and a task cancelled before starting also
        // skips the connection.
        if (templateId != null && templateId.isEmpty()) return null;
        if (this.isCancelled()) return null;
        HttpsURLConnection urlConnection = null;
        BufferedReader br = null;
        try {
            URL url = new URL("https://api.eventcards.example/mint/v1/templates/" + templateId);
            urlConnection = (HttpsURLConnection) url.openConnection();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            br = new BufferedReader(new InputStreamReader(in));
            String line;
            StringBuilder lines = new StringBuilder();
            // Cancellation stops reading between lines, and the partial text then typically fails
            // to parse, giving null.
            while (!this.isCancelled() && (line = br.readLine()) != null) {
                lines.append(line).append("\n");
            }
            JSONObject result = new JSONObject(lines.toString());
            // card and forms arrive as JSON text inside fields and are replaced by parsed objects.
            // A missing field, or text that is not an object, throws JSONException, so the whole
            // result becomes null.
            result.put("card", new JSONObject(result.getString("card")));
            result.put("forms", new JSONObject(result.getString("forms")));
            return result;

        } catch (MalformedURLException ex) {
            Log.e("TDLog", "MalformedURLException caught : " + ex.getMessage());
        } catch (IOException ex) {
            Log.e("TDLog", "IOException caught : " + ex.getMessage());
        } catch (JSONException ex) {
            Log.e("TDLog", "JSONException caught : " + ex.getMessage());
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (final IOException e) {
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // Reached after any caught exception, so the listener then receives null.
        return null;
    }

    @Override
    protected void onCancelled(JSONObject result) {
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing() || !(activity instanceof TemplateListener)) return;
        TemplateListener listener = (TemplateListener) activity;
        listener.onTemplateLoaded(true, result);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing() || !(activity instanceof TemplateListener)) return;
        TemplateListener listener = (TemplateListener) activity;
        listener.onTemplateLoaded(false, result);
    }
}
