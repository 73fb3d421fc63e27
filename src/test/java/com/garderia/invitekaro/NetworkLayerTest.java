/*
 * Exercises the app's network and catalogue classes against StubServer over HTTPS inside
 * Robolectric. Before each test, setUp starts and resets the server and shrinks its page size to
 * 2. It also grants external storage and mounts it, then builds a plain Activity to host the
 * components. Each test drives one component (MediaRepository, the Retrofit MintApiService with
 * TemplateLoader, InviteApi, or TemplateLoader's caches). It then waits through awaitMain until
 * the shared Recorder holds what the callbacks reported.
 */
package com.garderia.invitekaro;

import static com.garderia.invitekaro.Cards.awaitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ImageView;

import androidx.collection.ArrayMap;

import com.garderia.invitekaro.model.Attachment;
import com.garderia.invitekaro.model.CurrencyInfo;
import com.garderia.invitekaro.model.InviteEvent;
import com.garderia.invitekaro.model.Plan;
import com.garderia.invitekaro.service.MintApiService;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import stubs.server.StubServer;

/** The network and catalogue layer, over real HTTPS to the server stand-in (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class NetworkLayerTest {

    /**
     * Prefix of the media URLs the server reports; the expected video URL and the image URL are
     * built from it.
     */
    private static final String MEDIA = "https://api.sample.example/mint/v1/media/";
    private Activity host;
    /**
     * JUnit makes a new test instance for each test, so every test starts with a Recorder whose
     * fields are null.
     */
    private final Recorder rec = new Recorder();

    @Before
    public void setUp() {
        StubServer.start();
        // Reset after start, so data changed by an earlier test is gone before this one begins.
        StubServer.reset();
        StubServer.put("pageSize", "2");   // the lists' paging, on a small page
        // Storage is granted and mounted up front, so code that checks for write access finds it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void mediaLists_pagedVideos() throws Exception {
        MediaRepository media = AppResourceManager.getInstance(host).getResourcePool();
        media.setListener(rec);
        media.loadVideoGroup("video", "wedding", false, true);
        // Waits until onVideoLoaded has stored the first page.
        awaitMain(() -> rec.videos != null);
        CurrencyInfo newest = rec.videos.get(0);
        assertEquals("sorted by lastAccessedTime, newest first", "Fireworks", newest.getSymbol());
        assertEquals(MEDIA + "vid-wed-3/mp4", newest.getCurrencyCode());
        assertEquals(160, (int) newest.getFee());
        assertEquals(90, (int) newest.getRate());
        // With pages of 2, this call appends the next page, reported once through
        // onVideoPageAppended, and the list then holds 3 videos.
        media.loadVideoGroup("video", "wedding", true, false);
        awaitMain(() -> rec.videoPagesAppended == 1);
        assertEquals(3, rec.videos.size());

        // A group the server refuses (no category given) can be asked for again.
        int sent = StubServer.requestCount();
        // Each evaluation of the condition sends the load again, so the wait ends once at least
        // two more requests have reached the server, proving that a refused group is not latched.
        awaitMain(() -> {
            media.loadVideoGroup("", "wedding", false, true);
            return StubServer.requestCount() >= sent + 2;
        });
    }

    @Test
    public void remindersAndPlans_throughRetrofit() throws Exception {
        String token = "token-2";
        MintApiService api = mintApi();
        FirebaseUser user = localUser("Ravi", "ravi@example.com");
        // The user is created on the server before the reminder that names it.
        api.createUser(token, json(new JSONObject().put("userId", user.u1()).put("firstName", "Ravi"))).execute();
        JSONObject reminder = new JSONObject().put("userId", user.u1()).put("mintUid", "wed-hindu-1").put("mintPid", "pur9")
                .put("eventDate", "2030-02-14T10:00:00.000Z")
                .put("contacts", new JSONArray().put(new JSONObject().put("firstName", "Alex").put("phoneNo", "9000000001").put("countryCode", "91")))
                .put("preference", new JSONObject().put("message", "See you there").put("schedule", 3));
        // 201 means the server accepted and created the reminder.
        assertEquals(201, api.createReminder(token, json(reminder)).execute().code());

        TemplateLoader loader = new TemplateLoader(1 << 20, host);
        loader.setCallback(rec);
        loader.getAllReminders(user, token, true);
        // Recorder keeps only the single map from onRemindersResult, keyed here by the reminder's
        // mintUid.
        awaitMain(() -> rec.scheduled != null);
        InviteEvent event = rec.scheduled.get("wed-hindu-1");
        assertEquals("See you there", event.getMessage());
        assertEquals(1, event.getContacts().size());

        loader.getAllSubscriptionPlans(true);
        // Plans arrive through onItemsResult, which Recorder stores by queryType, so the wait is
        // on the key 17 this call reports under.
        awaitMain(() -> rec.items.containsKey(17));
        assertEquals("Monthly", new Plan(rec.items.get(17).get(0)).getName());
    }

    @Test
    public void serverError_reachesOnError2WithTheServersMessage() {
        TemplateLoader loader = new TemplateLoader(1 << 20, host);
        loader.setCallback(rec);
        // The category "nope" is refused by the server, and its message must come through onError2
        // unchanged.
        loader.getTemplatesOfGroup("nope", "any", null, null, false, false);
        awaitMain(() -> rec.error != null);
        assertTrue(rec.error, rec.error.contains("Unknown category: nope"));
        // Asked again after the error, the loader sends the request again.
        rec.error = null;
        loader.getTemplatesOfGroup("nope", "any", null, null, false, false);
        awaitMain(() -> rec.error != null);
    }

    @Test
    public void unknownUser_givesTheServersError() {
        // A one-element array lets the anonymous callback store a value the test thread reads,
        // since a local variable can't be assigned from inside it.
        String[] error = new String[1];
        // The user exists only locally and localUser signs it out again, so the server answers
        // with its not-found message.
        FirebaseUser ghost = localUser("Ghost", "ghost@example.com");
        new InviteApi().fetchUser(1, ghost, new InviteApi.ResultCallback() {
            public void onSuccess(String result, int tag) { error[0] = "unexpected " + result; }
            public void onError(String result) { error[0] = result; }
        });
        awaitMain(() -> error[0] != null);
        assertTrue(error[0], error[0].contains("User not found: " + ghost.u1()));
    }

    @Test
    public void cacheHits_imageFromMemoryThenDiskAndTemplatesWithoutNewRequests() throws Exception {
        String url = MEDIA + "bday-kids-1/png";
        // The loader is used only after its disk cache has opened.
        TemplateLoader loader = diskCacheOpened(new TemplateLoader(1 << 20, host));
        ImageView first = new ImageView(host);
        int before = StubServer.requestCount();
        loader.loadImage(first, null, url, 90, 160);
        // getClass equality rather than instanceof, so only a plain BitmapDrawable ends the wait.
        awaitMain(() -> first.getDrawable() != null && first.getDrawable().getClass() == BitmapDrawable.class);
        // The first load costs exactly one request.
        assertEquals(before + 1, StubServer.requestCount());

        ImageView again = new ImageView(host);
        loader.loadImage(again, null, url, 90, 160);
        // No wait here: a second load on the same loader must set the bitmap synchronously.
        assertTrue("decoded from the memory cache at once", again.getDrawable() instanceof BitmapDrawable);

        // A new loader; the final request count allows no image request besides the first, so this
        // load must be served from disk.
        TemplateLoader fresh = diskCacheOpened(new TemplateLoader(1 << 20, host));
        ImageView fromDisk = new ImageView(host);
        fresh.loadImage(fromDisk, null, url, 90, 160);
        awaitMain(() -> fromDisk.getDrawable() != null && fromDisk.getDrawable().getClass() == BitmapDrawable.class);

        fresh.setCallback(rec);
        fresh.getTemplatesOfGroup("birthday", "kids", null, null, false, false);
        awaitMain(() -> rec.templates != null);
        // Clearing the field makes the next, unwaited call prove that it sets the list again at
        // once.
        rec.templates = null;
        fresh.getTemplatesOfGroup("birthday", "kids", null, null, false, false);
        assertNotNull("served from the loader's list", rec.templates);
        // The page request finds no second page, which counts as one cache hit rather than a
        // request.
        fresh.getTemplatesOfGroup("birthday", "kids", null, null, true, false);
        assertEquals("no second page to ask for", 1, rec.cacheHits);
        // Two requests in all: the first image and the template list.
        assertEquals("one request for the first image and one for the list", before + 2, StubServer.requestCount());
    }

    // ---- helpers ----

    private static MintApiService mintApi() {
        return new Retrofit.Builder().baseUrl("https://api.cardservice.example/mint/v1/")
                .addConverterFactory(ScalarsConverterFactory.create()).build().create(MintApiService.class);
    }

    private static RequestBody json(JSONObject body) {
        // OkHttp 3's create(MediaType, String) sends the JSON text with that content type.
        return RequestBody.create(MediaType.parse("application/json"), body.toString());
    }

    /** Waits for the loader's open-disk-cache command, which runs on AsyncTask's serial executor. */
    private static TemplateLoader diskCacheOpened(TemplateLoader loader) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in order, so this countdown runs only after
        // the open command queued before it has finished; the wait is limited to 5 seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return loader;
    }

    /** Keeps what the loader and the media repository report. */
    static class Recorder implements TemplateLoader.TemplateCallback, MediaRepository.MediaCallback {
        /**
         * Fields are volatile, and items is a ConcurrentHashMap, because callbacks can run on
         * threads other than the test thread.
         */
        volatile List<JSONObject> templates;
        final Map<Integer, List<JSONObject>> items = new ConcurrentHashMap<>();
        volatile int cacheHits, videoPagesAppended;
        volatile String error;
        volatile ArrayMap<String, InviteEvent> scheduled;
        volatile List<CurrencyInfo> videos;

        /**
         * Only the message is kept; the query type, tags and flag are ignored.
         */
        public void onError2(int queryType, String errorMessage, String[] tags, boolean cart) { error = errorMessage; }
        public void onGroupsResult(String category, String[] g) { }
        public void onTemplatesResult(int queryType, String category, String group, List<JSONObject> cards) { templates = cards; }
        public void onMoreItemsResult(int queryType, String category, String group, String[] tags, boolean cart) { }
        public void onRemindersResult(ArrayMap<String, List<InviteEvent>> grouped, ArrayMap<String, InviteEvent> single,
                                      boolean ok, String errorMessage) { scheduled = single; }
        public void onCacheHit(int queryType, String userId, String category, String group) { cacheHits++; }
        public void onItemsResult(int queryType, String userId, List<JSONObject> list, String[] tags, boolean cart) { items.put(queryType, list); }
        public void onConfigResult(JSONObject c) { }
        public void onPurchaseStatus(String[] ids) { }
        public void onVideoPageAppended(String categoryId, String groupId) { videoPagesAppended++; }
        public void onAudioPageAppended(String groupName) { }
        public void onVideoLoaded(String categoryId, String groupId, List<CurrencyInfo> list) { videos = list; }
        public void onAudioLoaded(String groupName, List<Attachment> list) { }
    }

    /**
     * Signs in to obtain the user object, then signs out, so no user stays signed in for the rest
     * of the test.
     */
    private static FirebaseUser localUser(String name, String email) {
        FirebaseAuth.getInstance().signInLocalUser(name, email);
        FirebaseUser user = FirebaseAuth.getInstance().g();
        FirebaseAuth.getInstance().signOut();
        return user;
    }
}
