/*
 * Shows a card template screen: a looping, muted background video, a random background music
 * track, and a fixed bottom sheet whose tabbed pager lists template groups. The card to show comes
 * from a mintUid in the intent extras or the last segment of the intent's data URI; onStart
 * fetches it with a TemplateLoadTask, and onTemplateLoaded then builds the sheet helper and starts
 * a video download. When the download finishes, onDataReady swaps the bundled placeholder video
 * for the downloaded file. The bottom sheet's mute toggle is saved in the "prefs" preferences,
 * which playTrack also reads when the sheet helper does not exist yet. The flags isStarted and
 * isDataReady control when a download may start, and onStop releases the music player, which
 * onStart rebuilds from currentTrack.
 */
package com.garderia.invitekaro.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.collection.ArrayMap;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.garderia.invitekaro.AppResourceManager;
import com.garderia.invitekaro.AppUtils;
import com.garderia.invitekaro.FileStorage;
import com.garderia.invitekaro.MediaRepository;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.TemplateLoadTask;
import com.garderia.invitekaro.TemplateLoader;
import com.garderia.invitekaro.model.Attachment;
import com.garderia.invitekaro.model.CurrencyInfo;
import com.garderia.invitekaro.model.InviteEvent;
import com.garderia.invitekaro.view.sheets.BottomCardFragment;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the callback target for brand picks made in the bottom sheet fragments and for the
 * template fetch task. Card data lives in static state on CardActivity, so loadCard must run
 * before loadTemplate or the price getters read that card.
 */
public class CardTemplateActivity extends CardActivity implements BottomCardFragment.BrandSelectListener, TemplateLoadTask.TemplateListener {


    /**
     * Kept so onStart does not launch a second fetch while one is still RUNNING.
     */
    private TemplateLoadTask templateFetchTask;
    /**
     * True between onStart and onStop. startVideoDownload and onTemplateLoaded check it so that no
     * download or sheet start-up happens while the screen is stopped.
     */
    boolean isStarted = false;

    private View bottomSheetView;
    private BottomViewHelper bottomViewHelper;
    private CropSupportingVideoView videoView;
    /**
     * Null when the intent carried neither a "mintUid" extra nor a data URI. onStart then skips
     * the fetch and starts the sheet directly.
     */
    private String mintUid;
    /**
     * Card video path with a templateUid query appended, rebuilt by every loadTemplate call. A
     * null value blocks downloads.
     */
    private String templateUrl;
    /**
     * Fixed temp file "cp.mp4". Each download overwrites it, and onCreate deletes any stale copy.
     */
    private File videoFile;
    private VideoDownloadTask videoDownloadTask;
    private MediaPlayer mediaPlayer;
    private MediaRepository dataManager;
    private String category = null;
    private Random random = new Random();
    /**
     * Set by onDataReady once the downloaded video is in use. It stops repeat downloads until a
     * new brand pick clears it.
     */
    private boolean isDataReady = false;

    /**
     * Last track handed to playTrack. It outlives the player released in onStop, so onStart can
     * replay it without loading the audio list again.
     */
    private Attachment currentTrack;

    /**
     * Only the audio-loaded callback does anything. The video and page-append callbacks are empty.
     */
    private MediaRepository.MediaCallback dataListener = new MediaRepository.MediaCallback() {
        @Override
        public void onVideoLoaded(String key, String queryPart, List<CurrencyInfo> mediaItems) {

        }

        @Override
        public void onVideoPageAppended(String key, String cursor) {

        }

        @Override
        public void onAudioLoaded(String key, List<Attachment> items) {
            // Results for any key other than the category picked in onStart are ignored, with case
            // not mattering. This keeps a late reply for an old category from changing the music.
            if (category != null && category.equalsIgnoreCase(key)) {
                if (items != null && !items.isEmpty()) {
                    // Picks one track uniformly at random. For a list of 4 items, nextInt(4) gives
                    // an index from 0 to 3. An empty or null list leaves the current music as it
                    // is.
                    Attachment toPlay = items.get(random.nextInt(items.size()));
                    playTrack(toPlay);

                }
            }
        }

        @Override
        public void onAudioPageAppended(String key) {

        }
    };

    /**
     * Shared by every player that playTrack creates. Playback starts and loops only once the
     * asynchronous prepare has finished.
     */
    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(final MediaPlayer mp) {
            mp.start();
            mp.setLooping(true);
        }
    };

    @Override
    public void onBrandSelected(JSONObject cardJson) {

        // A null card is ignored. Otherwise the static card state is replaced before anything
        // reads the price or the video path.
        if (cardJson == null) return;
        try {
            CardActivity.loadCard(cardJson);
            mintUid = cardJson.getString("mintUid");

            // The reset happens only once the sheet exists. Before that, onTemplateLoaded is still
            // due to build it.
            if (bottomViewHelper != null) {
                bottomViewHelper.onScrollSettled(CardActivity.getPrice(), CardActivity.getDiscount(), CardActivity.isDealOfTheDay());
                bottomViewHelper.pagerAdapter.notifyAllFragments();
                // Clearing isDataReady and cancelling the running download lets startVideoDownload
                // fetch the new card's video. Stopping the view drops the old clip, and
                // loadTemplate recomputes templateUrl before the download reads it.
                isDataReady = false;
                if (videoDownloadTask != null) videoDownloadTask.cancel(true);
                videoView.stopPlayback();
                loadTemplate();
                startVideoDownload();
            }
        } catch (JSONException e) {
            Log.e("CTALog", "onClicked ==> JSONException caught : " + e.getMessage());
        }
    }

    /**
     * Plays the given track on the single shared player, at volume 0 when muted and 50 otherwise.
     * Uploaded attachments are played from their local file; for any other attachment the URI is
     * parsed from getMimeType(). IOException from setDataSource is logged and the track is not
     * played.
     */
    private void playTrack(Attachment toPlay) {

        // The music list can arrive before the template has built the bottom sheet helper (a card
        // opened by mintUid alone), so the mute state then comes from the pref the helper keeps.
        boolean muted = bottomViewHelper != null ? bottomViewHelper.isMuted()
                : getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("mute", false);
        try {
            // Handles a track equal to the one already held. An existing player is reused rather
            // than rebuilt, and only a missing player gets a new instance that loads the source.
            if(toPlay.equals(currentTrack)) {
                if(toPlay != currentTrack) currentTrack = toPlay;
                if (mediaPlayer != null) {
                    setMusicVolume(muted ? 0 : 50);
                    if(mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    } else {
                        try {
                            mediaPlayer.prepareAsync();
                        } catch (IllegalStateException e) {
                            mediaPlayer.reset();
                            mediaPlayer.setDataSource(CardTemplateActivity.this, toPlay.isUploaded() ? Uri.fromFile(toPlay.getFile()) : Uri.parse(toPlay.getMimeType()));
                        }

                    }
                } else {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(CardTemplateActivity.this, toPlay.isUploaded() ? Uri.fromFile(toPlay.getFile()) : Uri.parse(toPlay.getMimeType()));

                    setMusicVolume(muted ? 0 : 50);
                    if (mediaPlayer != null) {
                        mediaPlayer.setOnPreparedListener(preparedListener);
                        mediaPlayer.prepareAsync();
                    }
                }
            } else {

                // Handles a different track. A fresh player is created if none exists; otherwise
                // reset() returns the existing player to its idle state, and only then does
                // setDataSource accept the new source.
                currentTrack = toPlay;
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(CardTemplateActivity.this, toPlay.isUploaded() ? Uri.fromFile(toPlay.getFile()) : Uri.parse(toPlay.getMimeType()));

                    setMusicVolume(muted ? 0 : 50);
                    if (mediaPlayer != null) {
                        mediaPlayer.setOnPreparedListener(preparedListener);
                        mediaPlayer.prepareAsync();
                    }

                } else {

                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(CardTemplateActivity.this, toPlay.isUploaded() ? Uri.fromFile(toPlay.getFile()) : Uri.parse(toPlay.getMimeType()));
                    setMusicVolume(muted ? 0 : 50);
                    mediaPlayer.prepareAsync();
                }
            }
        } catch (IOException e) {
            Log.e("CTALog", "handleMusicPlayback ==> IOException caught : " + e.getMessage());
        }
    }

    /**
     * Receives the fetched card JSON. Results served from cache are skipped, and so are null
     * results.
     */
    @Override
    public void onTemplateLoaded(boolean isCache, JSONObject cardJson) {
        // Only a network result replaces the card, so an isCache call changes nothing on screen.
        if(isCache || cardJson == null) return;
        try {

            CardActivity.loadCard(cardJson);

            loadTemplate();
            // If the task finishes after onStop, the sheet start-up and the download are left
            // undone. onStart then runs a new fetch, because mintUid is still set.
            if (isStarted) {
                if (bottomViewHelper != null) bottomViewHelper.onHostStart();
                startVideoDownload();
            }
        } catch (JSONException e) {
            Log.e("CTALog", "onComplete ==> JSONException caught : " + e.getMessage());
        }
    }

    /**
     * Owns the bottom sheet: the expand/collapse arrow, the mute button, the "next" button and the
     * group tabs with their pager. As the loader's callback it receives group names and per-group
     * template lists and passes them to the adapter. Only onGroupsResult and onTemplatesResult act
     * on results.
     */
    static class BottomViewHelper implements TemplateLoader.TemplateCallback, ViewPager.OnPageChangeListener {
        private final ViewPager viewPager;
        private SlidingTabLayout tabLayout;
        private final CardActivity hostActivity;
        private final BottomCardPagerAdapter pagerAdapter;
        private final AppResourceManager serviceLocator;
        private final TemplateLoader contentLoader;
        private boolean isMuted;
        private ImageButton muteButton;
        private VectorDrawableCompat volumeOnIcon;
        private VectorDrawableCompat volumeOffIcon;

        /**
         * Shared by the three buttons and dispatched by view id. "next" opens FormActivity from
         * the host.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_down_action:
                        BottomViewHelper.this.toggleSheet();
                        break;
                    case R.id.next:

                        Intent intent = new Intent(hostActivity, FormActivity.class);
                        hostActivity.startActivity(intent);
                        break;
                    case R.id.toggle_music:
                        // The new mute state is saved under "mute" before the host changes the
                        // volume, so a track that starts later also finds it through the pref.
                        isMuted = !isMuted;
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean("mute", isMuted);
                        edit.apply();
                        if (hostActivity instanceof CardTemplateActivity) {
                            ((CardTemplateActivity) hostActivity).setMuted(isMuted);
                        }
                        muteButton.setImageDrawable(isMuted ? volumeOffIcon : volumeOnIcon);
                        break;
                }
            }
        };
        SharedPreferences prefs;
        private final BottomSheetBehavior bottomSheet;


        /**
         * Builds the sheet from its root view. The mute state is read from the pref, and the icon
         * that matches it is shown right away.
         */
        public BottomViewHelper(CardActivity host, View view) {

            hostActivity = host;

            Button nextButton = view.findViewById(R.id.next);
            final ImageButton downAction = view.findViewById(R.id.btn_down_action);

            prefs = host.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            isMuted = prefs.getBoolean("mute", false);

            muteButton = view.findViewById(R.id.toggle_music);
            ContextThemeWrapper ctx = new ContextThemeWrapper(host, R.style.light_gray_tint_theme);

            volumeOnIcon = VectorDrawableCompat.create(host.getResources(), R.drawable.ic_volume_24dp, ctx.getTheme());
            volumeOffIcon = VectorDrawableCompat.create(host.getResources(), R.drawable.ic_volume_off_24dp, ctx.getTheme());

            muteButton.setImageDrawable(isMuted ? volumeOffIcon : volumeOnIcon);
            // The sheet starts expanded. Any drag snaps it back to expanded, so only toggleSheet
            // and collapseIfExpanded change its state.
            bottomSheet = BottomSheetBehavior.from(view);
            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            bottomSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    // Dragging is not allowed: the sheet snaps back to expanded
                    if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                        BottomViewHelper.this.bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                    } else if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                        downAction.setImageResource(android.R.drawable.arrow_down_float);

                    } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                        downAction.setImageResource(android.R.drawable.arrow_up_float);
                    }
                }

                @Override
                public void onSlide(View bottomSheet, float slideOffset) {

                }
            });

            this.tabLayout = view.findViewById(R.id.tab_layout);
            this.tabLayout.setSelectedIndicatorColors(Color.WHITE);
            this.viewPager = (ViewPager) view.findViewById(R.id.viewpager);

            // Uses the host's support fragment manager, so the group fragments belong to the
            // activity.
            this.pagerAdapter = new BottomCardPagerAdapter(host.getSupportFragmentManager());
            this.viewPager.setAdapter(this.pagerAdapter);
            this.viewPager.addOnPageChangeListener(this);

            downAction.setOnClickListener(clickListener);
            nextButton.setOnClickListener(clickListener);
            muteButton.setOnClickListener(clickListener);

            // The memory cache loader sends results through this helper once onHostStart has
            // registered it as the callback.
            serviceLocator = AppResourceManager.getInstance(hostActivity);
            contentLoader = serviceLocator.getMemoryCache();


        }

        /**
         * Flips between expanded and collapsed. Any other state, such as settling, counts as not
         * expanded and leads to expanded.
         */
        private void toggleSheet() {
            bottomSheet.setState(bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED ? BottomSheetBehavior.STATE_COLLAPSED : BottomSheetBehavior.STATE_EXPANDED);
        }

        /**
         * Stores the list for its group key even if no fragment shows it yet, so needsFetch can
         * reuse it later.
         */
        @Override
        public void onTemplatesResult(int type, String category, String key, List<JSONObject> items) {
            if (pagerAdapter != null) pagerAdapter.setDataForChild(key, items);
        }

        @Override
        public void onItemsResult(int type, String category, List<JSONObject> items, String[] pageTokens, boolean hasMore) {

        }

        @Override
        public void onCacheHit(int type, String category, String key, String originalQuery) {

        }

        @Override
        public void onError2(int type, String category, String[] keys, boolean errorIfNull) {

        }

        /**
         * Requests a group's templates only the first time its page is shown. After that,
         * needsFetch answers from the cached lists.
         */
        @Override
        public void onPageSelected(int position) {

            if (pagerAdapter != null && pagerAdapter.needsFetch(position)) {
                String grp = pagerAdapter.getGroupAt(position);
                // The category is fixed to "indian" and results are sorted by creationTime in
                // ascending order. The results come back through onTemplatesResult.
                contentLoader.getTemplatesOfGroup("indian", grp, "creationTime", "asc", false, false);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPx) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        /**
         * Only the "indian" category is taken. The tabs are rebuilt after the adapter's data set
         * changes, so their titles match the new group order.
         */
        @Override
        public void onGroupsResult(String category, String[] items) {
            if (category != null && category.equalsIgnoreCase("indian")) {
                boolean isEmpty = pagerAdapter.getCount() == 0;
                pagerAdapter.setDataSet(items);
                this.tabLayout.setViewPager(this.viewPager, -1);
                // When the adapter had no pages before, page 0 was never reported through
                // onPageSelected. The 200 ms delayed call requests the first tab's templates by
                // hand.
                if (isEmpty) {
                    tabLayout.postDelayed(() -> onPageSelected(0), 200);
                }
            }
        }

        @Override
        public void onConfigResult(JSONObject params) {

        }

        @Override
        public void onPurchaseStatus(String[] skuList) {

        }

        @Override
        public void onMoreItemsResult(int type, String category, String key, String[] purchasedCards, boolean forceRefresh) {

        }


        @Override
        public void onRemindersResult(ArrayMap<String, List<InviteEvent>> remindersMap, ArrayMap<String, InviteEvent> featuredEvents, boolean forceRefresh, String key) {

        }

        public void onScrollSettled(int price, int discount, boolean dod) {
        }

        public boolean isMuted() {
            return isMuted;
        }

        /**
         * Lets the back button close the sheet first. Returns true only when the sheet was
         * expanded and has now been collapsed.
         */
        public boolean collapseIfExpanded() {
            if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                return true;
            }
            return false;
        }

        /**
         * Must run after construction and while the host is started. It claims the shared loader's
         * callback and asks for the group list, which reaches onGroupsResult.
         */
        void onHostStart() {
            Log.e("VLog", "BottomViewHelper ==> onStart called");

            Log.e("CHQCall", "CardTemplateActivity ==> BottomViewHelper onStart :: setting cqh callback");
            contentLoader.setCallback(this);

            contentLoader.getAllGroupsOfCategory("indian", false);

        }
    }

    /**
     * Clicks on the root layout also toggle the sheet, but only after the helper exists.
     */
    public void buttonClick(View view) {
        switch (view.getId()) {
            case R.id.parent: {
                if (bottomViewHelper != null) {
                    bottomViewHelper.toggleSheet();
                }
                break;
            }
        }

    }

    /**
     * A first back press collapses an expanded sheet. The activity finishes only when the sheet is
     * already collapsed or does not exist.
     */
    @Override
    public void onBackPressed() {
        if (bottomViewHelper == null || !bottomViewHelper.collapseIfExpanded()) {
            super.onBackPressed();
        }
    }

    /**
     * Reads the card id, clears any old temp video, starts the bundled placeholder clip and builds
     * the sheet if card data is already loaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The id is read only on a fresh launch. After a state restore, mintUid stays null and
        // onStart goes straight to the sheet start-up.
        if (savedInstanceState == null) {
            Intent intent = getIntent();

            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                String uid = bundle.getString("mintUid");
                mintUid = uid;

            }
            // A deep link supplies the id as its last path segment. For example, a data path
            // ending in /abc gives mintUid "abc".
            if (mintUid == null) {
                intent.getAction();
                Uri data = intent.getData();
                if (data != null) {
                    mintUid = data.getLastPathSegment();
                }
            }
        }
        FileStorage storage = new FileStorage(this);
        videoFile = storage.getTempFile("cp.mp4");

        if (videoFile != null) {
            // A file left over from an earlier session is removed, so the view never plays a
            // partial or outdated download.
            if (videoFile.exists()) videoFile.delete();
        }

        setContentView(R.layout.card_template_activity);

        View parentLayout = findViewById(R.id.parent);

        videoView = (CropSupportingVideoView) findViewById(R.id.video);
        videoView.setBackgroundColor(Color.TRANSPARENT);


        bottomSheetView = findViewById(R.id.layout_bottom_sheet);

        videoView.setOnErrorListener((mp, what, extra) -> {
            Log.e("CTALog", "VideoView onError : what : " + what + " extra : " + extra);
            return false;
        });

        // Each prepared clip, whether the placeholder or the downloaded file, loops silently.
        // Below Oreo the audio focus is given back, so the only sound comes from the separate
        // music player.
        videoView.setOnPreparedListener(mp -> {
            videoView.setMediaPlayer(mp);
            if (!AppUtils.isAtLeastOreo()) {
                final AudioManager am = (AudioManager) CardTemplateActivity.this.getSystemService(Context.AUDIO_SERVICE);
                if (am != null) {
                    am.abandonAudioFocus(null);
                }
            }
            mp.setLooping(true);
            videoView.setVolume(0);
            videoView.start();


        });

        // Posted so that the parent's size is read after layout. A 1080×1920 parent gives an
        // aspect of 0.5625.
        videoView.post(() -> {
            float parentAspect = (float) parentLayout.getWidth() / parentLayout.getHeight();
            videoView.setParentAspectRatio(parentAspect);
        });

        // The bundled raw resource cp plays until a downloaded clip replaces it.
        String actualUrlString = "android.resource://" + getPackageName() + "/" + R.raw.cp;

        videoView.stopPlayback();
        videoView.setVideoURI(Uri.parse(actualUrlString));
        AppResourceManager.getInstance(this).getMemoryCache();
        // Does nothing when CardActivity holds no card yet. This is the usual case for a deep
        // link, where onTemplateLoaded calls it later.
        loadTemplate();


        // Music source. onStart registers its listener, and onStop removes it.
        dataManager = AppResourceManager.getInstance(this).getResourcePool();
    }

    /**
     * Computes the download URL from the static card and creates the sheet helper once. Later
     * calls only refresh templateUrl.
     */
    private void loadTemplate() {
        JSONObject card = CardActivity.getCardJson();

        if (card == null) return;

        CardActivity.getCardImagePath();
        templateUrl = CardActivity.getCardVideoPath();
        // A video path P becomes P?templateUid=<uid>, using the uid held by CardActivity.
        templateUrl += "?templateUid=" + CardActivity.mintUid;
        // Created at most once, and only after a card exists. onHostStart is left to the caller,
        // which invokes it only while the screen is started.
        if (bottomViewHelper == null) {
            bottomViewHelper = new BottomViewHelper(this, bottomSheetView);
            bottomViewHelper.onScrollSettled(CardActivity.getPrice(), CardActivity.getDiscount(), CardActivity.isDealOfTheDay());
        }


    }

    /**
     * Maps val from 0 to 100 onto a logarithmic gain. val 0 gives 1 − ln100/ln100 = 0, which is
     * silent. val 50 gives 1 − ln50/ln100 ≈ 1 − 0.8495 ≈ 0.15. val 100 takes the 0.0 branch, which
     * avoids log(0), and gives full volume 1.
     */
    private void setMusicVolume(int val) {
        // Logarithmic volume curve: val is the attenuation on a 0..100 scale
        double volume = 1 - ((100 - val > 0 ? Math.log(100 - val) : 0.0) / Math.log(100));
        if (mediaPlayer != null) mediaPlayer.setVolume((float) volume, (float) volume);
    }

    /**
     * Fetches the card when an id exists, and otherwise starts the sheet and the download
     * directly. It then picks a music category and resumes or loads music.
     */
    @Override
    protected void onStart() {
        super.onStart();

        isStarted = true;
        if (mintUid != null) {
            // A task that is PENDING or FINISHED is replaced. Only one that is RUNNING is left to
            // finish.
            if (templateFetchTask == null || templateFetchTask.getStatus() != AsyncTask.Status.RUNNING) {
                templateFetchTask = new TemplateLoadTask(this, mintUid);
                templateFetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            if (bottomViewHelper != null) bottomViewHelper.onHostStart();
            startVideoDownload();
        }
        // Birthday cards always get birthday music. Any other category, or none, gets "events" or
        // "wedding" with equal chance on each start.
        String originalCategory = CardActivity.getCategory();
        if (originalCategory != null && originalCategory.equalsIgnoreCase("birthday")) {
            category = "birthday";
        } else {
            category = random.nextBoolean() ? "events" : "wedding";
        }


        dataManager.setListener(dataListener);
        // After a stop, the last track plays again on a new player instead of a new random pick.
        if (currentTrack != null) {
            playTrack(currentTrack);
        } else {
            dataManager.loadAudioGroup(category, false, false);
        }
    }

    /**
     * Starts a download only when the screen is started, the current video is not yet the
     * downloaded one, and both a URL and a target file exist. Any missing condition makes the call
     * a no-op.
     */
    private void startVideoDownload() {
        if (!isStarted) return;
        if (isDataReady) return;
        if (templateUrl == null) return;
        if (videoFile == null) return;
        videoDownloadTask = new VideoDownloadTask(videoFile, CardTemplateActivity.this);
        videoDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, templateUrl);
    }

    /**
     * The running download is cancelled and detached only when the activity is finishing. For a
     * plain stop, it keeps writing the file and may still call onDataReady.
     */
    @Override
    protected void onStop() {
        super.onStop();
        isStarted = false;
        if (isFinishing()) {
            if (videoDownloadTask != null) {
                videoDownloadTask.cancel(true);
                videoDownloadTask.setActivity(null);
            }
        }

        // The listener is removed first, so an audio result that arrives while stopped cannot
        // create a new player.
        dataManager.setListener(null);
        // The player is always released here. onStart replays currentTrack with a new player.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }


    }

    /**
     * Called from the sheet's mute toggle. Muted uses volume 0 and unmuted uses 50, the same
     * values playTrack applies.
     */
    public void setMuted(boolean muted) {
        setMusicVolume(muted ? 0 : 50);
    }

    /**
     * Pages one BottomCardFragment per template group, with the group array shown in reverse
     * order.
     */
    static class BottomCardPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Null until the first setDataSet call. Until then getCount reports 0 pages.
         */
        private String[] groupNames;

        /**
         * One fragment per group name, kept for the adapter's lifetime so that card lists and
         * padding resets reach the same instance.
         */
        private HashMap<String, BottomCardFragment> fragments = new HashMap<>();
        /**
         * Last card list received for each group. needsFetch uses it to avoid requesting a group
         * again.
         */
        private HashMap<String, List<JSONObject>> pendingData = new HashMap<>();

        public BottomCardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return groupNames == null ? 0 : groupNames.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Same reverse mapping as getGroupAt, upper-cased. For the groups ["a","b"], page 0 is
            // titled "B".
            return groupNames[groupNames.length - position - 1].toUpperCase();
        }

        /**
         * Returns the stored fragment for the page's group and creates one if it is missing.
         */
        @Override
        public Fragment getItem(int position) {
            if (!fragments.containsKey(groupNames[groupNames.length - position - 1])) {
                fragments.put(groupNames[groupNames.length - position - 1], BottomCardFragment.newInstance());
            }

            return fragments.get(groupNames[groupNames.length - position - 1]);
        }

        /**
         * A null array is ignored. Otherwise every new group gets a fragment before
         * notifyDataSetChanged asks the pager for pages.
         */
        public void setDataSet(String[] keys) {
            Log.e("VLog", "BottomCardPagerAdapter changeDataSet called");
            if (keys != null) {
                groupNames = keys;
                for (String key : keys) {
                    if (!fragments.containsKey(key)) {
                        fragments.put(key, BottomCardFragment.newInstance());
                    }
                }
                notifyDataSetChanged();
            }
        }

        /**
         * Returns false when a list for the page's group was already received, and pushes that
         * list into the fragment again. It returns true when no list is cached or the position has
         * no group.
         */
        boolean needsFetch(int position) {
            Log.e("VLog", "BottomCardPagerAdapter ==> checkForCall called position : " + position);
            String key = getGroupAt(position);
            List<JSONObject> localData = null;

            if (key != null) {
                localData = pendingData.get(key);
                if (localData != null) {
                    updateChildFragment(key, localData);
                }
                return localData == null;
            }
            return true;
        }

        // Groups are shown in reverse order of the data set
        public String getGroupAt(int position) {
            // With groupNames ["x","y","z"], position 0 maps to index 2, "z", and position 3 or
            // more gives null.
            return groupNames != null && groupNames.length > position ? groupNames[groupNames.length - position - 1] : null;
        }

        /**
         * Called after a brand change so that each group fragment resets its card padding.
         */
        public void notifyAllFragments() {
            Log.e("VLog", "BottomCardPagerAdapter notifyToAllFragment called");
            for (BottomCardFragment fragment : fragments.values()) {
                if (fragment != null) {
                    fragment.clearCardPadding();
                }
            }
        }

        /**
         * Caches first and then updates the fragment, so a group whose fragment appears later
         * still gets its cards through needsFetch.
         */
        synchronized void setDataForChild(String key, List<JSONObject> cards) {
            if (key == null) return;
            Log.e("VLog", "BottomCardPagerAdapter ==> setDataForChild called group: "+key);
            pendingData.put(key, cards);
            updateChildFragment(key, cards);
        }

        /**
         * Groups with no fragment are skipped, so the data waits in pendingData.
         */
        synchronized void updateChildFragment(String key, List<JSONObject> cards) {
            Log.e("VLog", "BottomCardPagerAdapter ==> updateChildFragment called group: "+key);
            if (key == null) return;
            BottomCardFragment fragment = fragments.get(key);
            if (fragment != null) {
                fragment.setCards(cards);
            }
        }


    }

    /**
     * Runs on the main thread after a complete download. Detaching the task means it will not call
     * back again.
     */
    void onDataReady() {
        Log.e("CTALog", "onDataReady called : ");

        isDataReady = true;
        if (videoDownloadTask != null) videoDownloadTask.setActivity(null);

        // After a 300 ms delay the placeholder is stopped and the downloaded file is loaded. The
        // prepared listener set in onCreate then loops it muted.
        videoView.postDelayed(() -> {
            if (videoView.isPlaying()) {
                videoView.stopPlayback();
            }
            if (videoFile != null)
                videoView.setVideoPath(videoFile.getAbsolutePath());
        }, 300);

    }


    /**
     * Streams one URL into videoFile on a worker thread and reports to the activity only after a
     * complete write.
     */
    static class VideoDownloadTask extends AsyncTask<String, Integer, Void> {

        /**
         * Cleared through setActivity when the activity finishes or the data is taken, so
         * onPostExecute then does nothing.
         */
        CardTemplateActivity activity;
        File videoFile;
        /**
         * Set only when the copy loop ends and the flush succeeds. An exception leaves it false,
         * and the activity is not told.
         */
        private boolean completed = false;

        public VideoDownloadTask(File videoFile, CardTemplateActivity activity) {
            this.videoFile = videoFile;
            this.activity = activity;
        }

        /**
         * Uses only the first URL argument, and the connection is cast to HTTPS. Data is copied in
         * 8 KB chunks, and a cancel is checked before each write.
         */
        @Override
        protected Void doInBackground(String... downloadUrl) {
            HttpsURLConnection connection = null;
            BufferedInputStream is = null;
            BufferedOutputStream os = null;

            try {
                URL url = new URL(downloadUrl[0]);
                connection = (HttpsURLConnection) url.openConnection();

                is = new BufferedInputStream(connection.getInputStream());
                os = new BufferedOutputStream(new FileOutputStream(videoFile));
                int inByte;
                byte[] buf = new byte[8192];
                while ((inByte = is.read(buf, 0,  buf.length)) != -1) {
                    // Stops copying as soon as cancel is requested. AsyncTask then calls
                    // onCancelled instead of onPostExecute, so the partial file is never handed to
                    // the view.
                    if (isCancelled()) break;
                    os.write(buf, 0, inByte);
                }
                os.flush();
                completed = true;
            } catch (MalformedURLException e) {
                Log.e("CTALog", "VidDownloadTask ==> doInBackground :: MalformedURLException caught : " + e.getMessage());
            } catch (FileNotFoundException e) {
                Log.e("CTALog", "VidDownloadTask ==> doInBackground :: FileNotFoundException caught : " + e.getMessage());
            } catch (IOException e) {
                Log.e("CTALog", "VidDownloadTask ==> doInBackground :: IOException caught : " + e.getMessage());
            } finally {
                // Both streams and the connection are closed whether the copy succeeded or failed,
                // and errors while closing are ignored.
                try {
                    if (os != null) os.close();
                    if (is != null) is.close();
                } catch (IOException e) {
                }
                if (connection != null) connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Calls back only if the activity is still attached and the file was fully written.
            if(activity != null && completed) {
                activity.onDataReady();
            }
        }

        /**
         * Passing null detaches the task so that its result is dropped.
         */
        public void setActivity(CardTemplateActivity activity) {
            this.activity = activity;
        }
    }
}
