package com.garderia.invitekaro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's start under Robolectric, its host here (README: mvn -B -q test -Dtest=AppStart).
 * Launches the manifest's launcher activity, or the activity named by -Dstart.activity (a class
 * name, ".view.X" short forms allowed) with -Dstart.extras=key=value,key2=value2 as string
 * extras (key[]=a|b gives a String[] extra, key#=5 an int), -Dstart.services=.service.X (services the
 * screen binds: created and handing out their binder, as the host does), -Dstart.grant=perm1,perm2 granting runtime
 * permissions, -Dstart.sim=IN as the SIM country, -Dstart.user=name:email signing that local
 * user in beforehand, and the device's contacts (DeviceContacts'
 * sample address book), lets its work settle, taps the views named by -Dstart.click=id1,id2
 * (view id names), prints the screen as a view tree and writes target/start-<Activity>.png.
 * -Dstart.card=<mintUid> first opens that template of the server stand-in as the current card
 * (what the template screen does before the form and the preview). -Dstart.favs and -Dstart.cart
 * (template mintUids) give the signed-in user, whom the server stand-in always knows, those
 * favourites and cart items there; key:user= in the extras passes that user
 * (the "fbu" extra); -Dstart.click also takes a view's text where no id has that name (the tab bar).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Started first, so the user, the favourites and the template loads below go through it.
        stubs.server.StubServer.start();
        // the host's media player plays whatever it is given (music, preview videos)
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        String name = System.getProperty("start.activity", "");
        if (name.isEmpty()) name = launcherFromManifest();
        // A leading dot is resolved against the app package: .view.CardActivity becomes
        // com.garderia.invitekaro.view.CardActivity.
        if (name.startsWith(".")) name = "com.garderia.invitekaro" + name;
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), name));
        String user = System.getProperty("start.user", "");
        // A sign-in needs a name before the colon. Otherwise nobody is signed in, owned is not
        // called, and :user extras carry null.
        int colon = user.indexOf(':');
        com.google.firebase.auth.FirebaseUser signedIn = null;
        if (colon > 0) {
            com.google.firebase.auth.FirebaseAuth.getInstance().signInLocalUser(user.substring(0, colon), user.substring(colon + 1));
            signedIn = com.google.firebase.auth.FirebaseAuth.getInstance().g();
            owned(signedIn.u1(), signedIn.m1(), signedIn.n1());
        }
        // The key's suffix picks the type, checked in this order: key[]=a|b gives String[],
        // key:file=path a File, key:user= the signed-in user, key:double=1.5 a double, key#=5 an
        // int, and anything else a string. A pair without '=' or with an empty key is skipped.
        for (String pair : System.getProperty("start.extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 2 && pair.startsWith("[]", eq - 2)) intent.putExtra(pair.substring(0, eq - 2), pair.substring(eq + 1).split("\\|"));
            else if (eq > 5 && pair.startsWith(":file", eq - 5)) intent.putExtra(pair.substring(0, eq - 5), new File(pair.substring(eq + 1)));
            else if (eq > 5 && pair.startsWith(":user", eq - 5)) intent.putExtra(pair.substring(0, eq - 5), signedIn);
            else if (eq > 7 && pair.startsWith(":double", eq - 7)) intent.putExtra(pair.substring(0, eq - 7), Double.parseDouble(pair.substring(eq + 1)));
            else if (eq > 1 && pair.charAt(eq - 1) == '#') intent.putExtra(pair.substring(0, eq - 1), Integer.parseInt(pair.substring(eq + 1)));
            else if (eq > 0) intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }
        for (String permission : System.getProperty("start.grant", "").split(",")) {
            // Splitting an empty property yields one empty string, hence this check.
            if (!permission.isEmpty()) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        }
        // Contacts and mounted storage are set up before the activity is built below.
        DeviceContacts.installSample();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        for (String service : System.getProperty("start.services", "").split(",")) {   // bindable, e.g. .service.FFmpegService
            if (service.isEmpty()) continue;
            @SuppressWarnings("unchecked") Class<? extends android.app.Service> c = (Class<? extends android.app.Service>)
                    Class.forName(service.startsWith(".") ? "com.garderia.invitekaro" + service : service);
            // Each service is really created and its binder registered, so the screen's
            // bindService connects to it. onBind gets a null intent.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(RuntimeEnvironment.getApplication(), c), Robolectric.buildService(c).create().get().onBind(null));
        }
        String sim = System.getProperty("start.sim", "");   // the SIM country the app reads, e.g. IN
        if (!sim.isEmpty()) shadowOf((android.telephony.TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.TELEPHONY_SERVICE)).setSimCountryIso(sim.toLowerCase());
        String card = System.getProperty("start.card", "");
        // The template loads synchronously on this thread and becomes the current card before the
        // activity starts.
        if (!card.isEmpty()) com.garderia.invitekaro.view.CardActivity.loadCard(new TemplateLoadTask(null, card).doInBackground());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup()
                .windowFocusChanged(true);   // the host gives the shown window focus
        settle();
        for (String id : System.getProperty("start.click", "").split(",")) {   // taps, by view id name
            if (id.isEmpty()) continue;
            int res = controller.get().getResources().getIdentifier(id, "id", controller.get().getPackageName());
            (res != 0 ? controller.get().findViewById(res) : withText(controller.get().getWindow().getDecorView(), id)).performClick();
            settle();
        }
        View root = controller.get().getWindow().getDecorView();
        // 1080 x 1920 px is the @Config screen: 360 x 640 dp at xxhdpi, density 3.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and target/ must already exist there.
        File png = new File("target/start-" + type.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + name + " (screenshot: " + png + ")");
        dump(root, "");
    }

    /** The signed-in user at the server stand-in, with the named favourites and cart items from its templates. */
    static void owned(String uid, String name, String email) throws Exception {
        // The user gets the templates whose mintUid is listed in start.favs or start.cart. A
        // mintUid matching no template adds nothing.
        org.json.JSONArray templates = stubs.server.StubServer.state().getJSONArray("templates");
        org.json.JSONArray favorites = new org.json.JSONArray();
        int n = 0;
        for (String key : new String[]{"start.favs", "start.cart"}) {
            for (String mintUid : System.getProperty(key, "").split(",")) {
                for (int i = 0; i < templates.length(); i++) {
                    if (!templates.getJSONObject(i).getString("mintUid").equals(mintUid)) continue;
                    org.json.JSONObject t = new org.json.JSONObject(templates.getJSONObject(i).toString()).put("userId", uid);
                    // Ids run fav-1, fav-2, ... across both lists, and mintCart marks the
                    // start.cart ones.
                    favorites.put(t.put("mintFid", "fav-" + ++n).put("mintCart", key.equals("start.cart")));
                }
            }
        }
        // users gets a map holding only this user. favorites is written only when some mintUid
        // matched.
        stubs.server.StubServer.put("users", new org.json.JSONObject().put(uid, new org.json.JSONObject()
                .put("userId", uid).put("name", name).put("email", email)).toString());
        if (n > 0) stubs.server.StubServer.put("favorites", favorites.toString());
    }

    static View withText(View v, String text) {
        // The search is depth-first and the first match wins. The whole text must be equal.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Runs posted work and gives background threads time to post their results. */
    static void settle() throws InterruptedException {
        // Twenty rounds of 100 ms give about two seconds both of wall time, for background
        // threads, and of looper time, for delayed posts.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));   // the clock moves as the thread sleeps
            Thread.sleep(100);
        }
        // A last idle runs whatever the final round's background results posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String launcherFromManifest() throws Exception {
        String manifest = new String(Files.readAllBytes(new File("src/main/AndroidManifest.xml").toPath()), "UTF-8");
        // The pattern finds the first activity tag that is not self-closing whose body, before the
        // next activity tag or its own end, mentions the LAUNCHER category. Group 1 is
        // android:name as written, so it may be a ".X" short form.
        Matcher m = Pattern.compile("<activity[^>]*android:name=\"([^\"]+)\"[^>]*(?<!/)>(?:(?!</activity>|<activity).)*android.intent.category.LAUNCHER",
                Pattern.DOTALL).matcher(manifest);
        if (!m.find()) throw new IllegalStateException("no launcher activity in the manifest: give -Dstart.activity");
        return m.group(1);
    }

    static void dump(View v, String indent) {
        // Views with no id or a negative one print without a #name.
        String id = v.getId() == View.NO_ID || v.getId() < 0 ? "" : " #" + entryName(v);
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        String vis = v.getVisibility() == View.VISIBLE ? "" : v.getVisibility() == View.GONE ? " GONE" : " INVISIBLE";
        System.out.println(indent + v.getClass().getSimpleName() + id + text + vis);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
    }

    static String entryName(View v) {
        try {
            // An id with no resource entry, e.g. one from View.generateViewId, prints as its
            // number.
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return String.valueOf(v.getId());
        }
    }
}
