package com.garderia.invitekaro;

import static com.garderia.invitekaro.Cards.awaitMain;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import stubs.server.StubServer;

/** The network and catalogue layer, over real HTTPS to the server stand-in (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class NetworkLayerTest {

    private static final String MEDIA = "https://api.sample.example/mint/v1/media/";
    private Host host;
    private final Recorder rec = new Recorder();

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        StubServer.put("pageSize", "2");   // the lists' paging, on a small page
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    @Test
    public void catalogue_categoriesThenGroupsThenPagedTemplates() throws Exception {
        String[] categories = new String[1];
        new InviteApi().fetchCategories(1, new InviteApi.ResultCallback() {
            public void onSuccess(String result, int tag) { categories[0] = result; }
            public void onError(String result) { categories[0] = "error " + result; }
        });
        awaitMain(() -> categories[0] != null);
        assertTrue(new JSONObject(categories[0]).getJSONArray("categories").toString().contains("\"wedding\""));

        TemplateLoader loader = AppResourceManager.getInstance(host).getMemoryCache();
        loader.setCallback(rec);
        loader.getAllGroupsOfCategory("wedding", false);
        awaitMain(() -> rec.groups != null);
        assertArrayEquals(new String[]{"hindu", "christian"}, rec.groups);

        loader.getTemplatesOfGroup("wedding", "hindu", "creationTime", "asc", false, false);
        awaitMain(() -> rec.templates != null);
        assertEquals(2, rec.templates.size());
        JSONObject first = rec.templates.get(0);
        assertEquals("wed-hindu-1", first.getString("mintUid"));
        assertEquals(MEDIA + "wed-hindu-1v/mp4", first.getJSONObject("card").getString("cvp"));

        loader.getTemplatesOfGroup("wedding", "hindu", "creationTime", "asc", true, false);
        awaitMain(() -> rec.moreResults == 1);
        assertEquals("the second page is appended", 3, rec.templates.size());
        loader.getTemplatesOfGroup("wedding", "hindu", "creationTime", "asc", true, false);
        assertEquals("no third page to ask for", 1, rec.cacheHits);
    }

    @Test
    public void templateByUid_arrivesWithCardAndFormsAsObjects() throws Exception {
        new TemplateLoadTask(host, "wed-chr-1").execute();
        awaitMain(() -> host.templateDone);
        assertEquals("christian", host.template.getString("group"));
        assertEquals(1080, host.template.getJSONObject("card").getInt("w"));
        assertEquals(4, host.template.getJSONObject("forms").getJSONArray("data").length());   // the four form pages of the seed
    }

    @Test
    public void mediaLists_audioOfAGroupAndPagedVideos() throws Exception {
        MediaRepository media = AppResourceManager.getInstance(host).getResourcePool();
        media.setListener(rec);
        media.loadAudioGroup("wedding", false, false);
        awaitMain(() -> rec.audio != null);
        assertEquals(Arrays.asList("Shehnai", "Dhol"), Arrays.asList(rec.audio.get(0).getName(), rec.audio.get(1).getName()));
        assertEquals(MEDIA + "aud-wed-1/mp3", rec.audio.get(0).getMimeType());

        media.loadVideoGroup("video", "wedding", false, true);
        awaitMain(() -> rec.videos != null);
        CurrencyInfo newest = rec.videos.get(0);
        assertEquals("sorted by lastAccessedTime, newest first", "Fireworks", newest.getSymbol());
        assertEquals(MEDIA + "vid-wed-3/mp4", newest.getCurrencyCode());
        assertEquals(160, (int) newest.getFee());
        assertEquals(90, (int) newest.getRate());
        media.loadVideoGroup("video", "wedding", true, false);
        awaitMain(() -> rec.videoPagesAppended == 1);
        assertEquals(3, rec.videos.size());
    }

    @Test
    public void downloads_fileAndZipUnpackedIntoTempDir() throws Exception {
        File out = new File(host.getCacheDir(), "clip.mp4");
        new FileDownloadTask(host, out.getPath()).execute(new URL(MEDIA + "vid-wed-1/mp4"));
        awaitMain(() -> host.downloadDone);
        assertTrue(host.downloadOk);
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/clip.mp4").toPath()), Files.readAllBytes(out.toPath()));

        String name = "wed-hindu-1_f1_petals";
        new ZipDownloadTask(host, new ArrayList<>(Arrays.asList(name)),
                new ArrayList<>(Arrays.asList(MEDIA + "wed-hindu-1f/zip")), new ArrayList<>(Arrays.asList(747))).execute();
        awaitMain(() -> host.zipResult != null);
        assertEquals("success", host.zipResult);
        assertTrue(host.zipProgressComplete);
        FileStorage storage = new FileStorage(host);
        String[] frames = storage.getTempFile(name).list();
        Arrays.sort(frames);
        assertArrayEquals(new String[]{"001.png", "002.png", "003.png"}, frames);
        assertFalse("the zip is removed once unpacked", storage.getTempFile(name + ".zip").exists());
    }

    @Test
    public void configJson_cashbackRulesAndAppInfo() throws Exception {
        TemplateLoader loader = new TemplateLoader(1 << 20, host);
        loader.setCallback(rec);
        loader.getConfigJson(false);
        awaitMain(() -> rec.config != null);
        double[] cashbackAndDiscount = AppUtils.getDiscountValues(host, rec.config, "wedding", 200);
        assertEquals(20.0, cashbackAndDiscount[1], 0.001);

        new JsonFetchTask(host).execute("https://s3.ap-south-1.amazonaws.com/lib.cardshop.example/app.json");
        awaitMain(() -> host.jsonDone);
        assertEquals(87, host.json.getJSONObject("AppInfo").getInt("version_code"));
    }

    @Test
    public void favouritesPurchasesAndPendingCod_listedFromWhatWasPosted() throws Exception {
        String token = "token-1";
        MintApiService api = mintApi();
        JSONObject user = new JSONObject().put("userId", "u1").put("firstName", "Asha").put("email", "asha@mail.example");
        assertEquals(201, api.createUser(token, json(user)).execute().code());
        JSONObject card = new JSONObject().put("userId", "u1").put("mintUid", "wed-hindu-2").put("category", "wedding")
                .put("group", "hindu").put("account", "u1").put("card", new JSONObject().put("w", 1080).put("h", 1920))
                .put("forms", new JSONObject().put("data", new JSONArray()));
        assertEquals(201, api.uploadFavourite(token, true, template(card)).execute().code());
        JSONObject purchase = new JSONObject(api.uploadPurchase(token, null, template(card)).execute().body().string());
        String mintPid = purchase.getString("mintPid");
        JSONObject invoice = new JSONObject().put("userId", "u1").put("invoiceType", "COD").put("amount", 199)
                .put("cards", new JSONArray().put(new JSONObject().put("mintUid", "wed-hindu-2").put("mintPid", mintPid)));
        api.createInvoice(token, json(invoice)).execute();

        TemplateLoader loader = new TemplateLoader(1 << 20, host);
        loader.setCallback(rec);
        loader.getFavTemplates("u1", token, null, "creationTime", "dsc", false, true, true);
        awaitMain(() -> rec.items.containsKey(5));
        assertEquals("wed-hindu-2", rec.items.get(5).get(0).getString("mintUid"));
        loader.getPurchasedCards("u1", token, null, "creationTime", "dsc", false, true);
        awaitMain(() -> rec.items.containsKey(7));
        assertEquals(mintPid, rec.items.get(7).get(0).getString("mintPid"));
        loader.getPurchaseStatus("u1", token, true);
        awaitMain(() -> rec.purchaseStatus != null);
        assertArrayEquals("an unpaid COD card is pending", new String[]{mintPid}, rec.purchaseStatus);
    }

    @Test
    public void remindersAndPlans_throughRetrofit() throws Exception {
        String token = "token-2";
        MintApiService api = mintApi();
        FirebaseUser user = localUser("Ravi", "ravi@example.com");
        api.createUser(token, json(new JSONObject().put("userId", user.u1()).put("firstName", "Ravi"))).execute();
        JSONObject reminder = new JSONObject().put("userId", user.u1()).put("mintUid", "wed-hindu-1").put("mintPid", "pur9")
                .put("eventDate", "2030-02-14T10:00:00.000Z")
                .put("contacts", new JSONArray().put(new JSONObject().put("firstName", "Alex").put("phoneNo", "9000000001").put("countryCode", "91")))
                .put("preference", new JSONObject().put("message", "See you there").put("schedule", 3));
        assertEquals(201, api.createReminder(token, json(reminder)).execute().code());

        TemplateLoader loader = new TemplateLoader(1 << 20, host);
        loader.setCallback(rec);
        loader.getAllReminders(user, token, true);
        awaitMain(() -> rec.scheduled != null);
        InviteEvent event = rec.scheduled.get("wed-hindu-1");
        assertEquals("See you there", event.getMessage());
        assertEquals(1, event.getContacts().size());

        loader.getAllSubscriptionPlans(true);
        awaitMain(() -> rec.items.containsKey(17));
        assertEquals("Monthly", new Plan(rec.items.get(17).get(0)).getName());
    }

    @Test
    public void serverError_reachesOnError2WithTheServersMessage() {
        TemplateLoader loader = new TemplateLoader(1 << 20, host);
        loader.setCallback(rec);
        loader.getTemplatesOfGroup("nope", "any", null, null, false, false);
        awaitMain(() -> rec.error != null);
        assertTrue(rec.error, rec.error.contains("Unknown category: nope"));
    }

    @Test
    public void unknownUid_givesNullTemplateAndUserError() {
        new TemplateLoadTask(host, "no-such-card").execute();
        awaitMain(() -> host.templateDone);
        assertNull(host.template);

        String[] error = new String[1];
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
        TemplateLoader loader = diskCacheOpened(new TemplateLoader(1 << 20, host));
        ImageView first = new ImageView(host);
        int before = StubServer.requestCount();
        loader.loadImage(first, null, url, 90, 160);
        awaitMain(() -> first.getDrawable() != null && first.getDrawable().getClass() == BitmapDrawable.class);
        assertEquals(before + 1, StubServer.requestCount());

        ImageView again = new ImageView(host);
        loader.loadImage(again, null, url, 90, 160);
        assertTrue("decoded from the memory cache at once", again.getDrawable() instanceof BitmapDrawable);

        TemplateLoader fresh = diskCacheOpened(new TemplateLoader(1 << 20, host));
        ImageView fromDisk = new ImageView(host);
        fresh.loadImage(fromDisk, null, url, 90, 160);
        awaitMain(() -> fromDisk.getDrawable() != null && fromDisk.getDrawable().getClass() == BitmapDrawable.class);

        fresh.setCallback(rec);
        fresh.getTemplatesOfGroup("birthday", "kids", null, null, false, false);
        awaitMain(() -> rec.templates != null);
        rec.templates = null;
        fresh.getTemplatesOfGroup("birthday", "kids", null, null, false, false);
        assertNotNull("served from the loader's list", rec.templates);
        assertEquals("one request for the first image and one for the list", before + 2, StubServer.requestCount());
    }

    // ---- helpers ----

    private static MintApiService mintApi() {
        return new Retrofit.Builder().baseUrl("https://api.cardservice.example/mint/v1/")
                .addConverterFactory(ScalarsConverterFactory.create()).build().create(MintApiService.class);
    }

    private static RequestBody json(JSONObject body) {
        return RequestBody.create(MediaType.parse("application/json"), body.toString());
    }

    private static MultipartBody.Part template(JSONObject card) {
        return MultipartBody.Part.createFormData("template", "template.json", json(card));
    }

    /** Waits for the loader's open-disk-cache command, which runs on AsyncTask's serial executor. */
    private static TemplateLoader diskCacheOpened(TemplateLoader loader) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return loader;
    }

    /** An activity that takes the results the tasks hand to their activity. */
    public static class Host extends Activity implements TemplateLoadTask.TemplateListener, JsonFetchTask.JsonResultListener,
            FileDownloadTask.DownloadListener, ZipDownloadTask.ZipDownloadListener {
        volatile boolean templateDone, jsonDone, downloadDone, downloadOk, zipProgressComplete;
        volatile JSONObject template, json;
        volatile String zipResult;

        public void onTemplateLoaded(boolean cancelled, JSONObject jsonObject) { template = jsonObject; templateDone = true; }
        public void onJsonReceived(JSONObject result) { json = result; jsonDone = true; }
        public void onDownloadFinished(String path, boolean success, boolean cancelled) { downloadOk = success; downloadDone = true; }
        public void onFailure() { zipResult = "failure"; }
        public void onDownloadProgress(int progress) { }
        public void onDownloadStarted() { }
        public void onDownloadSuccess() { zipResult = "success"; }
        public void onDownloadCancelled() { zipResult = "cancelled"; }
        public void onProgressComplete() { zipProgressComplete = true; }
    }

    /** Keeps what the loader and the media repository report. */
    static class Recorder implements TemplateLoader.TemplateCallback, MediaRepository.MediaCallback {
        volatile String[] groups, purchaseStatus;
        volatile List<JSONObject> templates;
        final Map<Integer, List<JSONObject>> items = new ConcurrentHashMap<>();
        volatile int moreResults, cacheHits, videoPagesAppended;
        volatile String error;
        volatile JSONObject config;
        volatile ArrayMap<String, InviteEvent> scheduled;
        volatile List<Attachment> audio;
        volatile List<CurrencyInfo> videos;

        public void onError2(int queryType, String errorMessage, String[] tags, boolean cart) { error = errorMessage; }
        public void onGroupsResult(String category, String[] g) { groups = g; }
        public void onTemplatesResult(int queryType, String category, String group, List<JSONObject> cards) { templates = cards; }
        public void onMoreItemsResult(int queryType, String category, String group, String[] tags, boolean cart) { moreResults++; }
        public void onRemindersResult(ArrayMap<String, List<InviteEvent>> grouped, ArrayMap<String, InviteEvent> single,
                                      boolean ok, String errorMessage) { scheduled = single; }
        public void onCacheHit(int queryType, String userId, String category, String group) { cacheHits++; }
        public void onItemsResult(int queryType, String userId, List<JSONObject> list, String[] tags, boolean cart) { items.put(queryType, list); }
        public void onConfigResult(JSONObject c) { config = c; }
        public void onPurchaseStatus(String[] ids) { purchaseStatus = ids; }
        public void onVideoPageAppended(String categoryId, String groupId) { videoPagesAppended++; }
        public void onAudioPageAppended(String groupName) { }
        public void onVideoLoaded(String categoryId, String groupId, List<CurrencyInfo> list) { videos = list; }
        public void onAudioLoaded(String groupName, List<Attachment> list) { audio = list; }
    }

    private static FirebaseUser localUser(String name, String email) {
        FirebaseAuth.getInstance().signInLocalUser(name, email);
        FirebaseUser user = FirebaseAuth.getInstance().g();
        FirebaseAuth.getInstance().signOut();
        return user;
    }
}
