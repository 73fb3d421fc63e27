// Stand-in for the app-rating prompt library (shrunk in the code to c.d.a.a.g_2): u(ctx) = with,
// o(days) = setInstallDays, p(times) = setLaunchTimes, r() = monitor. r() counts a launch and
// keeps the first-launch time in SharedPreferences; once both thresholds are passed it shows a
// plain dialog: "Rate now" opens the store page, "Later" starts the count again, "No, thanks" stops
// asking.
package c.d.a.a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public final class g_2 {

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private final Context context;
    private int installDays = 10;
    private int launchTimes = 10;

    private g_2(Context context) {
        this.context = context;
    }

    public static g_2 u(Context context) {
        return new g_2(context);
    }

    public g_2 o(int days) {
        installDays = days;
        return this;
    }

    public g_2 p(int times) {
        launchTimes = times;
        return this;
    }

    public void r() {
        SharedPreferences prefs = context.getSharedPreferences("rate_prompt", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long firstLaunch = prefs.getLong("first_launch", now);
        int launches = prefs.getInt("launches", 0) + 1;
        prefs.edit().putLong("first_launch", firstLaunch).putInt("launches", launches).apply();
        if (prefs.getBoolean("done", false) || launches < launchTimes
                || now - firstLaunch < installDays * DAY_MS) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, please take a moment to rate it.")
                .setPositiveButton("Rate now", (dialog, which) -> {
                    prefs.edit().putBoolean("done", true).apply();
                    Intent store = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + context.getPackageName()));
                    if (store.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(store);
                    }
                })
                .setNeutralButton("Later", (dialog, which) -> prefs.edit()
                        .putLong("first_launch", System.currentTimeMillis()).putInt("launches", 0).apply())
                .setNegativeButton("No, thanks", (dialog, which) ->
                        prefs.edit().putBoolean("done", true).apply())
                .show();
    }
}
