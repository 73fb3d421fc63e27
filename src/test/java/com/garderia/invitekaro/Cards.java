package com.garderia.invitekaro;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;

import com.garderia.invitekaro.view.CardActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.server.StubServer;

/** Opens a template of the server stand-in as the current card, as the template screen does. */
public final class Cards {
    private Cards() { }

    /** Storage that the card's assets can be written to, and the template loaded through TemplateLoadTask. */
    public static JSONObject open(String mintUid) throws Exception {
        StubServer.start();
        // Permission and mounted storage come before loadCard, because the card's asset writes
        // need both.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        JSONObject template = template(mintUid);
        CardActivity.loadCard(template);
        return template;
    }

    /** One template of the server stand-in, its card and forms parsed. */
    public static JSONObject template(String mintUid) {
        // doInBackground runs on the calling thread. A null template fails with the mintUid in the
        // message.
        JSONObject template = new TemplateLoadTask(null, mintUid).doInBackground();
        assertNotNull("template " + mintUid, template);
        return template;
    }

    /**
     * Runs the main looper until the condition holds (background work posts back to it); its clock
     * moves on too, so layout passes and timed posts run as on a device.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The limit is sixty seconds of wall time, after which the assertion fails.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round moves the looper clock 20 ms while the thread sleeps 20 ms, keeping the
            // two roughly in step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /**
     * Runs the main looper's due work until the condition holds, its clock standing still, while
     * background threads (AsyncTask pool, OkHttp, the GIF render thread) do theirs; fails after 10 s.
     */
    public static void awaitMain(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idle() runs only work already due. The clock never moves here, so delayed posts stay
            // queued.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // This method declares no checked exception, so an interrupt becomes a test
                // failure.
                throw new AssertionError(e);
            }
        }
    }

    /** A fresh start of the app: the loader singleton of an earlier test may hold a load in flight. */
    public static void freshLoader() throws ReflectiveOperationException {
        java.lang.reflect.Field loader = AppResourceManager.class.getDeclaredField("memoryCache");
        loader.setAccessible(true);
        // The singleton's memoryCache field is nulled by reflection. If the field is renamed, this
        // throws NoSuchFieldException.
        loader.set(AppResourceManager.getInstance(RuntimeEnvironment.getApplication()), null);
    }
}
