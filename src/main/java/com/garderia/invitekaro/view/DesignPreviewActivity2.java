/*
 * Keeps a live, editable copy of the card on screen and turns it into a saved, uploaded or shared
 * video. layoutCard fits the card into the available area, builds fresh editors and calls
 * renderCard, which drops every view and rebuilds them from CardActivity's static card JSON; the
 * editors and sheets write their edits into that JSON and render again. Every change sets
 * exportDirty, and exportCard reuses the files DatabaseHelper keeps for the card only while it is
 * clear. An export runs from buildExportIntent through the bound FFmpegService and exportListener
 * to deliver, which reads the pending fields exportCard set.
 */
package com.garderia.invitekaro.view;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.garderia.invitekaro.AppResourceManager;
import com.garderia.invitekaro.AppUtils;
import com.garderia.invitekaro.FFmpegCommandBuilder;
import com.garderia.invitekaro.FileStorage;
import com.garderia.invitekaro.ImageUtil;
import com.garderia.invitekaro.InviteApi;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.TemplateLoader;
import com.garderia.invitekaro.ZipDownloadTask;
import com.garderia.invitekaro.database.DatabaseHelper;
import com.garderia.invitekaro.model.CalendarLink;
import com.garderia.invitekaro.model.ContactDetails;
import com.garderia.invitekaro.service.CardService;
import com.garderia.invitekaro.service.FFmpegService;
import com.garderia.invitekaro.view.sheets.CdInfoUpdateSheet;
import com.garderia.invitekaro.view.sheets.EditTextSheet;
import com.garderia.invitekaro.view.sheets.EffectsSheet;
import com.garderia.invitekaro.view.sheets.GifPopupSheet;
import com.garderia.invitekaro.view.sheets.MusicSheetFragment;
import com.garderia.invitekaro.view.sheets.NumberVerificationSheet;
import com.garderia.invitekaro.view.sheets.PreviewOptionsSheet;
import com.garderia.invitekaro.view.sheets.ReminderOptionsSheet;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The card's design preview. It lays out the current card (CardActivity's static card) in the
 * screen: the background picture, then each layer of the card's preview sequence ("pvwlseq") with
 * its pictures and videos ("mid"), frame animations ("frameAnims", unpacked by ZipDownloadTask)
 * and texts ("tid", through TextEditor), then the effect's animations over the whole card.
 * Tapping a text opens the text editor; tapping a picture or animation opens the layer editor.
 * The options button shows PreviewOptionsSheet (or, for a bought card, GifPopupSheet), whose
 * choices open the other sheets. The card is exported through FFmpegService with a command from
 * FFmpegCommandBuilder (a video, and a GIF when asked for), saved into FileStorage's public
 * folders and the Cards table, shared, or uploaded; or put in the favourites or the cart. Extras:
 * "purchase", "FromFav", "remType".
 */
public class DesignPreviewActivity2 extends CardActivity implements
        PreviewOptionsSheet.OptionClickListener, GifPopupSheet.OptionSelectedListener,
        EffectsSheet.EffectsListener, MusicSheetFragment.MusicSheetListener,
        ReminderOptionsSheet.ReminderOptionsListener, CdInfoUpdateSheet.CdOptionsListener,
        RsvpDialogFragment.Listener, NumberVerificationSheet.VerificationHost,
        EditTextSheet.EditSheetListener, ZipDownloadTask.ZipDownloadListener {

    /** A picture, video or animation on the card, as the layer editor handles it. */
    public interface FrameElement {
        void setRotation(int angle) throws JSONException;

        void setSize(int width, int height) throws JSONException;

        /**
         * CardElement writes the relative bounds into its JSON only when save is true, and never
         * moves the view here.
         */
        void setRelativeBounds(float x, float y, float width, float height, boolean save);

        void clearTouchListener();

        void deleteAndRecreate();

        void toggleLayer();

        void setTouchListener(View.OnTouchListener listener);

        double[] getSize();

        int getAngle();

        int getLayerId();
    }

    static final int VENUE_REQUEST = 1013;
    static final int CONTACTS_REQUEST = 3;
    /** Exports are made at this fraction of the card's own size (1080 x 1920 gives 540 x 960). */
    private static final float EXPORT_SCALE = 0.5f;
    /**
     * Used, in milliseconds, when the card data has no "dur"; it bounds the export's length and is
     * the duration the music sheet is given.
     */
    private static final int DEFAULT_DURATION_MS = 5000;
    /**
     * Frames per second for an animation whose JSON has no "fps"; at 12 each frame shows for 1000
     * / 12 = 83 ms in the preview.
     */
    private static final int DEFAULT_FPS = 12;

    // card geometry, in screen pixels, read by TextEditor and LayerEditorPanel
    public float scaledCardWidth, scaledCardHeight, offsetY;
    /**
     * Card width over height, for example 1080 / 1920 = 0.5625.
     */
    public double cardAspect;
    /**
     * The same size as the scaled card, with its left and top offset inside cardView.
     */
    public float designWidth, designHeight, designLeft, designTop;
    /**
     * defaultTextWidth is 60% of the card's width; previewHeight is the height of the area the
     * card was fitted into.
     */
    public float defaultTextWidth, previewHeight;
    /** Text item id (cid) to the id of its view in the card. */
    public final Map<String, Integer> textViewIds = new HashMap<>();

    private FrameLayout cardView;
    /**
     * Size of the area the card was last laid out for; the layout listener compares the new size
     * against it.
     */
    private int areaWidth, areaHeight;
    private View progressBar;
    private TextEditor textEditor;
    private LayerEditorPanel layerPanel;
    /**
     * Pictures, videos and frame animations in the order renderCard added them, which is layer
     * order and the views' drawing order; the export walks this list in the same order.
     */
    private final List<CardElement> elements = new ArrayList<>();
    /**
     * Full-card views of the effect's animations, kept so that snapshot can leave them out.
     */
    private final List<View> effectViews = new ArrayList<>();
    /**
     * The first and last ids of the preview sequence, 0 when it is empty; toggleLayer moves
     * elements between them and stickers go on the top one.
     */
    private int topLayerId, bottomLayerId;
    private boolean purchase, fromFav;
    /**
     * Above 0 the options sheet offers reminders, and the value is passed on to the contact
     * selector.
     */
    private int remType;

    // what the export will use and whether the card changed since the last export
    private boolean exportDirty = true;
    private File bgmFile;
    /**
     * Music volume from 0 to 100; an end not after the start lets the clip run for the card's
     * whole duration.
     */
    private int bgmVolume = 50, bgmStartMs, bgmEndMs;
    /**
     * View id of a video to its volume; a video without an entry is offered and exported at 0.
     */
    private final Map<Integer, Integer> trackVolumes = new HashMap<>();
    /**
     * The export finishes later, so the chosen action, the GIF choice and the sample flag wait
     * here for deliver.
     */
    private int pendingAction;
    private boolean pendingGif, pendingFree;
    /**
     * Where the last export was or is being written; gifOutput is null when no GIF was asked for.
     */
    private File videoOutput, gifOutput;

    /**
     * Built on first use by getUserData; the fetchUser answer adds "mobile" to it later.
     */
    private JSONObject userData;
    /**
     * Held only for this instance, so a new instance asks for the check again.
     */
    private boolean numberVerified;

    private FFmpegService ffmpegService;
    /**
     * An export asked for before the service was bound; onServiceConnected starts it.
     */
    private Intent pendingExport;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Any other binder leaves ffmpegService null, so a queued export stays queued.
            if (!(service instanceof FFmpegService.FFmpegBinder)) return;
            ffmpegService = ((FFmpegService.FFmpegBinder) service).getService();
            // Reports of a running export reach this activity only while it is bound; onStop
            // clears the listener.
            ffmpegService.setListener(exportListener);
            if (pendingExport != null) {
                startService(pendingExport);
                pendingExport = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            ffmpegService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        purchase = intent.getBooleanExtra("purchase", false);
        fromFav = intent.getBooleanExtra("FromFav", false);
        remType = intent.getIntExtra("remType", 0);
        setContentView(R.layout.design_preview_activity2);
        cardView = findViewById(R.id.card);
        progressBar = findViewById(R.id.progress_bar);
        // Every later step reads the card, so without one the screen closes before laying anything
        // out.
        if (CardActivity.getCardJson() == null) {
            // nothing to lay out: the card is chosen on the earlier screens
            finish();
            return;
        }
        JSONArray sequence = CardActivity.getPreviewSequence();
        // An empty sequence leaves both ids at 0.
        bottomLayerId = sequence.length() > 0 ? sequence.optInt(0) : 0;
        topLayerId = sequence.length() > 0 ? sequence.optInt(sequence.length() - 1) : 0;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The display size is only a first guess; the listener below lays the card out again once
        // cardView has its real size.
        layoutCard(dm.widthPixels, dm.heightPixels);
        // the card area is the screen less the window's decorations: lay out again at its real size
        cardView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = right - left, height = bottom - top;
            // Rebuilding the card makes cardView lay out again; the size check keeps a layout at
            // an unchanged size from rebuilding once more, and post moves the rebuild out of the
            // running layout pass.
            if (width > 0 && height > 0 && (width != areaWidth || height != areaHeight))
                v.post(() -> layoutCard(width, height));
        });
        findViewById(R.id.menu).setOnClickListener(v -> showOptions());
        // A card not bought is exported as a free sample.
        findViewById(R.id.share).setOnClickListener(v -> showGifPopup(!purchase));
        // frames and effect animations of the card are fetched if an earlier screen did not
        if (!CardActivity.getAllZipUrls().isEmpty()) downloadAssets();
        // the phone check's number is the one on the user's record at the server, as the checkout prefills it
        FirebaseUser user = FirebaseAuth.getInstance().g();
        // If this request fails no mobile is added, and onGuestsUpdated then writes an empty host
        // number, since optString gives "" for a missing key.
        if (user != null) new InviteApi().fetchUser(1, user, new InviteApi.ResultCallback() {
            @Override
            public void onSuccess(String result, int tag) {
                try {
                    // getUserData builds the record first if it does not exist yet.
                    getUserData().put("mobile", new JSONObject(result).optString("mobile"));
                } catch (JSONException e) {
                    Log.e("DPLog", "fetchUser ==> JSONException caught : " + e.getMessage());
                }
            }

            @Override
            public void onError(String result) {
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bound from onStart to onStop, so exports are reported only to a visible activity.
        bindService(new Intent(this, FFmpegService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared so a running export does not report into a stopped activity; with ffmpegService
        // null, an export asked for before the next bind waits in pendingExport.
        if (ffmpegService != null) ffmpegService.setListener(null);
        unbindService(connection);
        ffmpegService = null;
    }

    @Override
    public void onBackPressed() {
        // Back closes the open text editor first, then the layer panel, and only then leaves the
        // screen.
        if (textEditor != null && textEditor.isEditorShowing()) {
            textEditor.hideEditor();
        } else if (layerPanel != null && layerPanel.isVisible()) {
            layerPanel.hide();
        } else {
            super.onBackPressed();
        }
    }

    /** Fits the card into an area of this size and lays it out, with editors that know its size. */
    private void layoutCard(int width, int height) {
        // The old editor is hidden before a new one replaces it.
        if (textEditor != null) textEditor.hideEditor();
        areaWidth = width;
        areaHeight = height;
        // The editors and boundsParams read the public geometry fields, so the card must be
        // measured first.
        measureCard(width, height);
        textEditor = new TextEditor(this, findViewById(R.id.text_editor), cardView,
                AppResourceManager.getInstance(this), CardActivity.isEditable());
        layerPanel = new LayerEditorPanel(this, findViewById(R.id.layer_editor), topLayerId);
        renderCard();
    }

    /** Fits the card's width:height into the area, centred vertically. */
    private void measureCard(float screenWidth, float areaHeight) {
        previewHeight = areaHeight;
        // A card without a size is laid out as 1080 x 1920.
        int width = CardActivity.getWidth2() > 0 ? CardActivity.getWidth2() : 1080;
        int height = CardActivity.getHeight2() > 0 ? CardActivity.getHeight2() : 1920;
        cardAspect = (double) width / height;
        scaledCardWidth = screenWidth;
        scaledCardHeight = (float) (screenWidth / cardAspect);
        // Example: a 1080 x 1800 area and a 1080 x 1920 card give 1080 / 0.5625 = 1920, too tall,
        // so the card becomes 1012.5 x 1800 with designLeft 33.75 and offsetY 0.
        if (scaledCardHeight > previewHeight) {
            scaledCardHeight = previewHeight;
            scaledCardWidth = (float) (previewHeight * cardAspect);
        }
        offsetY = (previewHeight - scaledCardHeight) / 2f;
        designWidth = scaledCardWidth;
        designHeight = scaledCardHeight;
        designLeft = (screenWidth - scaledCardWidth) / 2f;
        designTop = offsetY;
        defaultTextWidth = designWidth * 0.6f;
    }

    /** Lays the whole card out again from its JSON. */
    private void renderCard() {
        // Videos are stopped while elements still lists them; once it is cleared they can no
        // longer be reached from here.
        stopVideos();
        cardView.removeAllViews();
        elements.clear();
        effectViews.clear();
        textViewIds.clear();
        // The background goes in first so it draws below everything added later.
        ImageView background = new ImageView(this);
        background.setScaleType(ImageView.ScaleType.FIT_XY);
        cardView.addView(background, boundsParams(0, 0, 1, 1));
        showPicture(background, CardActivity.getCardImagePath());
        FileStorage storage = new FileStorage(this);
        JSONArray sequence = CardActivity.getPreviewSequence();
        // Children draw in the order they are added, so the sequence order is the stacking order;
        // within a layer pictures and videos come first, then frame animations, then texts.
        for (int i = 0; sequence != null && i < sequence.length(); i++) {
            int lid = sequence.optInt(i);
            List<String> ids = CardActivity.getMidIdsByLid(lid);
            if (ids != null)
                for (String id : ids) addElement(CardActivity.getMidItem(id), false, storage);
            ids = CardActivity.getFrameIdsByLid(lid);
            if (ids != null)
                for (String id : ids) addElement(CardActivity.getFrameItem(id), true, storage);
            ArrayList<String> textIds = CardActivity.getTidIdsByLid(lid);
            if (textIds != null)
                textEditor.loadTexts(textIds, false, null);
        }
        // Effect animations are added last and cover the whole card, so they draw over every
        // layer.
        List<JSONObject> anims = CardActivity.getEffectAnims();
        if (anims != null) {
            for (int i = 0; i < anims.size(); i++) {
                ImageView view = new ImageView(this);
                view.setScaleType(ImageView.ScaleType.FIT_XY);
                cardView.addView(view, boundsParams(0, 0, 1, 1));
                effectViews.add(view);
                showAnimation(view, effectDir(storage, anims.get(i)), anims.get(i).optInt("fps", DEFAULT_FPS));
            }
        }
    }

    /**
     * Maps relative card bounds to pixels in cardView, rounded to the nearest pixel; relX 0.3 on a
     * 1012.5 px card at designLeft 33.75 gives a left margin of (int)(303.75 + 33.75 + 0.5) = 338.
     */
    private FrameLayout.LayoutParams boundsParams(double relX, double relY, double relW, double relH) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int) (relW * scaledCardWidth + 0.5), (int) (relH * scaledCardHeight + 0.5));
        params.leftMargin = (int) (relX * scaledCardWidth + designLeft + 0.5);
        params.topMargin = (int) (relY * scaledCardHeight + offsetY + 0.5);
        return params;
    }

    private void addElement(JSONObject json, boolean frame, FileStorage storage) {
        if (json == null) return;
        CardElement element = new CardElement(json, frame);
        View view;
        // A frame element shows its unpacked pictures; any other item with a non-blank "vurl" is a
        // video, and the rest are pictures.
        if (frame) {
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            showAnimation(image, frameDir(storage, json), json.optInt("fps", DEFAULT_FPS));
            view = image;
        } else if (!AppUtils.isBlank(json.optString("vurl"))) {
            GifVideoView video = new GifVideoView(this);
            String url = json.optString("vurl");
            // The preview plays each video looped and muted; only onTrackVolumeChanged raises its
            // volume.
            video.setOnPreparedListener(mp -> {
                mp.setLooping(true);
                mp.setVolume(0f, 0f);
                video.start();
            });
            // A path containing "http" goes through the shared cache; anything else is played from
            // the device.
            if (url.contains("http")) memoryCache().loadGifVideo(video, url);
            else video.setVideoPath(url);
            view = video;
        } else {
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            showPicture(image, json.optString("imurl"));
            view = image;
        }
        // Only the shape "OVAL", in any letter case, clips the view to an ellipse of its current
        // size.
        if ("OVAL".equalsIgnoreCase(json.optString("shape"))) {
            view.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View v, Outline outline) {
                    outline.setOval(0, 0, v.getWidth(), v.getHeight());
                }
            });
            view.setClipToOutline(true);
        }
        // Ids are made afresh on every render; the music sheet and trackVolumes key video volumes
        // by them.
        view.setId(View.generateViewId());
        view.setRotation(json.optInt("angle", 0));
        element.view = view;
        // Sets the click that opens the layer panel for this element.
        element.clearTouchListener();
        // Missing bounds default to the top left corner, half the card wide and 0.3 of it tall.
        cardView.addView(view, boundsParams(json.optDouble("relpx", 0), json.optDouble("relpy", 0),
                json.optDouble("relw", 0.5), json.optDouble("relh", 0.3)));
        elements.add(element);
    }

    private TemplateLoader memoryCache() {
        return AppResourceManager.getInstance(this).getMemoryCache();
    }

    private void showPicture(ImageView view, String path) {
        if (AppUtils.isBlank(path)) return;
        // Remote pictures load through the cache at the card's size, local ones are decoded
        // sampled down to it, and a blank path leaves the view empty.
        if (path.contains("http"))
            memoryCache().loadImage(view, null, path, (int) scaledCardWidth, (int) scaledCardHeight);
        else
            view.setImageBitmap(ImageUtil.decodeSampledFile(path, (int) scaledCardHeight, (int) scaledCardWidth));
    }

    private static File frameDir(FileStorage storage, JSONObject frame) {
        // The temp folder named by CardActivity.buildKey from the frame's "id" and "name"; its PNG
        // files are the frames.
        return storage.getTempFile(CardActivity.buildKey(frame.optString("id"), frame.optString("name")));
    }

    private static File effectDir(FileStorage storage, JSONObject anim) {
        return storage.getTempFile(CardActivity.buildEffectKey(anim.optString("id"), anim.optString("name")));
    }

    /** The pictures of an unpacked animation, in name order. */
    private static File[] frameFiles(File dir) {
        // Only names ending in .png, in any letter case; a missing or unreadable folder gives an
        // empty array.
        File[] files = dir == null ? null : dir.listFiles((d, name) -> name.toLowerCase().endsWith(".png"));
        if (files == null) return new File[0];
        // Files sort by path, so frames keep their order only with zero-padded numbers: 002 comes
        // before 010, but 10 comes before 2.
        Arrays.sort(files);
        return files;
    }

    private void showAnimation(ImageView view, File dir, int fps) {
        File[] files = frameFiles(dir);
        if (files.length == 0) return;
        AnimationDrawable animation = new AnimationDrawable();
        for (File file : files) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            if (bitmap != null)
                animation.addFrame(new BitmapDrawable(getResources(), bitmap), 1000 / Math.max(1, fps));
        }
        // Not one-shot: the animation loops as long as the view is shown.
        animation.setOneShot(false);
        view.setImageDrawable(animation);
        animation.start();
    }

    private void stopVideos() {
        for (CardElement element : elements)
            if (element.view instanceof GifVideoView) ((GifVideoView) element.view).stopPlayback();
    }

    // ---- called by TextEditor and LayerEditorPanel ----

    /** The layer editor finished a change: the next export has to be made again. */
    public void onPreviewReady() {
        // Any change here makes exportCard build the files again.
        exportDirty = true;
    }

    /** A text was picked: the layer editor lets go of its element. */
    public void clearEditorFrame() {
        if (layerPanel != null && layerPanel.isVisible()) layerPanel.hide();
    }

    /** The text editor finished a change. */
    public void applyTextChanges() {
        exportDirty = true;
    }

    /** A picture, video or frame animation of the card and its JSON item. */
    private class CardElement implements FrameElement {
        final JSONObject json;
        final boolean frame;
        View view;

        CardElement(JSONObject json, boolean frame) {
            this.json = json;
            this.frame = frame;
        }

        @Override
        public void setRotation(int angle) throws JSONException {
            view.setRotation(angle);
            json.put("angle", angle);
        }

        @Override
        public void setSize(int width, int height) throws JSONException {
            // Stores the new size relative to the card: 405 px on a 1012.5 px wide card is 0.4.
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = width;
            params.height = height;
            view.setLayoutParams(params);
            json.put("relw", width / scaledCardWidth);
            json.put("relh", height / scaledCardHeight);
        }

        @Override
        public void setRelativeBounds(float x, float y, float width, float height, boolean save) {
            // Without save nothing is written and the view stays as it is.
            if (!save) return;
            try {
                json.put("relpx", x);
                json.put("relpy", y);
                json.put("relw", width);
                json.put("relh", height);
            } catch (JSONException e) {
                Log.e("DPLog", "setRelativeBounds ==> JSONException caught : " + e.getMessage());
            }
        }

        @Override
        public void clearTouchListener() {
            view.setOnTouchListener(null);
            // A tap hides the text editor and opens the layer panel on this element.
            view.setOnClickListener(v -> {
                textEditor.hideEditor();
                layerPanel.show(this);
            });
        }

        /** Takes the element off the card (a frame is removed, a picture slot emptied) and lays the card out again. */
        @Override
        public void deleteAndRecreate() {
            try {
                // A frame leaves the card entirely; a picture or video keeps its slot with empty
                // "imurl" and "vurl", so it renders as an empty picture.
                if (frame) {
                    CardActivity.removeFrame(json.getString("id"));
                } else {
                    json.put("imurl", "");
                    json.put("vurl", "");
                }
            } catch (JSONException e) {
                Log.e("DPLog", "deleteAndRecreate ==> JSONException caught : " + e.getMessage());
            }
            exportDirty = true;
            reloadCard();
        }

        /** Moves the element between the card's top and bottom layers. */
        @Override
        public void toggleLayer() {
            try {
                // An element on the top layer goes to the bottom one and one on any other layer
                // goes to the top; with a single layer both ids match and nothing moves.
                json.put("lid", getLayerId() == topLayerId ? bottomLayerId : topLayerId);
            } catch (JSONException e) {
                Log.e("DPLog", "toggleLayer ==> JSONException caught : " + e.getMessage());
            }
            exportDirty = true;
            // The panel is hidden first because the render replaces every view, this one included.
            layerPanel.hide();
            reloadCard();
        }

        @Override
        public void setTouchListener(View.OnTouchListener listener) {
            // The click is removed while a touch listener is set; clearTouchListener brings it
            // back.
            view.setOnClickListener(null);
            view.setOnTouchListener(listener);
        }

        @Override
        public double[] getSize() {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // Pixels from the layout params, not the relative JSON bounds.
            return new double[]{params.width, params.height};
        }

        @Override
        public int getAngle() {
            return json.optInt("angle", 0);
        }

        @Override
        public int getLayerId() {
            // 0 when the item has no "lid".
            return json.optInt("lid");
        }
    }

    /** Rebuilds CardActivity's indexes from the card JSON (layers may have changed) and lays it out. */
    private void reloadCard() {
        try {
            // Loading the card JSON again makes CardActivity's layer lookups follow changed "lid"
            // values and removed or added frames; if that fails, the card is still drawn from the
            // lookups that remain.
            CardActivity.loadCard(CardActivity.getCardJson());
        } catch (JSONException | ArrayIndexOutOfBoundsException e) {
            Log.e("DPLog", "reloadCard ==> exception caught : " + e.getMessage());
        }
        renderCard();
    }

    // ---- options ----

    private void showOptions() {
        // A bought card skips the options sheet and goes straight to the export sheet, without the
        // sample mark.
        if (purchase) {
            showGifPopup(false);
            return;
        }
        Bundle args = new Bundle();
        args.putBoolean("HasRem", remType > 0);
        args.putBoolean("FromFav", fromFav);
        PreviewOptionsSheet sheet = new PreviewOptionsSheet();
        sheet.setArguments(args);
        sheet.show(getSupportFragmentManager(), PreviewOptionsSheet.class.getName());
    }

    /** The export sheet; a free sample (a card not bought) has no GIF choice and a sample mark. */
    private void showGifPopup(boolean free) {
        Bundle args = new Bundle();
        args.putBoolean("edit", true);
        args.putBoolean("free", free);
        GifPopupSheet sheet = new GifPopupSheet();
        sheet.setArguments(args);
        sheet.show(getSupportFragmentManager(), GifPopupSheet.class.getName());
    }

    @Override
    public void onOptionClicked3(int id) {
        switch (id) {
            case R.id.edit:
                // The layer panel closes before the text editor opens, so only one editor is
                // active.
                layerPanel.hide();
                textEditor.showTextEditor();
                textEditor.ensureSelection();
                break;
            case R.id.music:
                showMusicSheet();
                break;
            case R.id.effects:
            // Effects and stickers share one sheet; "opid" tells it which to list.
            case R.id.stickers: {
                Bundle args = new Bundle();
                args.putInt("opid", id);
                EffectsSheet sheet = new EffectsSheet();
                sheet.setArguments(args);
                sheet.show(getSupportFragmentManager(), EffectsSheet.class.getName());
            }
            break;
            case R.id.tute:
                startActivity(new Intent(this, TutorialActivity.class));
                break;
            case R.id.add_venue:
            case R.id.edit_venue:
                textEditor.openVenueForm("vname");
                break;
            case R.id.free:
            case R.id.share:
                showGifPopup(!purchase);
                break;
            case R.id.favourite:
            case R.id.cart:
                sendToFavourites(id == R.id.cart);
                break;
        }
    }

    /** The card goes to the user's favourites, or to the cart which then opens, through CardService as the favourites tab sends it. */
    private void sendToFavourites(boolean cart) {
        FirebaseUser user = FirebaseAuth.getInstance().g();
        if (user == null) {
            Toast.makeText(this, R.string.user_not_signed_in, Toast.LENGTH_SHORT).show();
            return;
        }
        // The service starts only once the task on the user succeeds; on failure nothing is sent
        // and no message is shown. Passing this activity removes the listener when the activity
        // stops.
        user.o1(false).addOnSuccessListener(this, token -> {
            // The card goes as a one-element array of its JSON text; "mintCart" tells the cart
            // apart from the favourites.
            startService(new Intent(this, CardService.class).putExtra("fbu", user).putExtra("ut", token.c())
                    .putExtra("IsFav", true).putExtra("mintCart", cart)
                    .putExtra("cj", new String[]{CardActivity.getCardJson().toString()}));
            if (cart) startActivity(new Intent(this, CartActivity2.class).putExtra("fbu", user).putExtra("ut", token.c()));
        });
    }

    @Override
    public void onOptionSelected(int opId, boolean isGifSelected, boolean isFreeUser) {
        switch (opId) {
            case R.id.edit:
                onOptionClicked3(R.id.edit);
                break;
            case R.id.music:
                showMusicSheet();
                break;
            case R.id.reminder:
                new ReminderOptionsSheet().show(getSupportFragmentManager(), ReminderOptionsSheet.class.getName());
                break;
            case R.id.countdown:
                new CdInfoUpdateSheet().show(getSupportFragmentManager(), CdInfoUpdateSheet.class.getName());
                break;
            case R.id.save:
            case R.id.upload:
            case R.id.share:
            case R.id.whats_app:
            case R.id.facebook:
            case R.id.twitter:
                // A free sample never gets a GIF, whatever was chosen.
                exportCard(opId, isGifSelected && !isFreeUser, isFreeUser);
                break;
        }
    }

    private void showMusicSheet() {
        List<Integer> ids = new ArrayList<>();
        for (CardElement element : elements)
            if (element.view instanceof GifVideoView) ids.add(element.view.getId());
        // Parallel arrays in element order: the view id of each video and its volume, 0 when none
        // was set.
        int[] vvids = new int[ids.size()];
        int[] vvols = new int[ids.size()];
        for (int i = 0; i < vvids.length; i++) {
            vvids[i] = ids.get(i);
            Integer volume = trackVolumes.get(vvids[i]);
            vvols[i] = volume != null ? volume : 0;
        }
        Bundle args = new Bundle();
        args.putIntArray("vvids", vvids);
        args.putIntArray("vvols", vvols);
        args.putInt("bgmvol", bgmVolume);
        args.putInt("dur", cardDuration());
        if (bgmFile != null) args.putString("bgmpath", bgmFile.getAbsolutePath());
        MusicSheetFragment sheet = new MusicSheetFragment();
        sheet.setArguments(args);
        sheet.show(getSupportFragmentManager(), MusicSheetFragment.class.getName());
    }

    @Override
    public void onBgmApplied(File audio, int volume, int clipStart, int clipEnd) {
        // The music and its clip take effect only at the next export.
        bgmFile = audio;
        bgmVolume = volume;
        bgmStartMs = clipStart;
        bgmEndMs = clipEnd;
        exportDirty = true;
    }

    @Override
    public void onTrackVolumeChanged(int videoId, int volume) {
        trackVolumes.put(videoId, volume);
        exportDirty = true;
        // The preview player's volume follows at once; the export reads trackVolumes.
        View view = cardView.findViewById(videoId);
        if (view instanceof GifVideoView) ((GifVideoView) view).setVolume(volume);
    }

    // ---- effects and stickers ----

    /** A sticker: its frame pack goes onto the card's top layer as a new frame animation. */
    @Override
    public void onTemplateSelected(JSONObject sticker) {
        if (sticker == null) return;
        try {
            JSONObject card = sticker.getJSONObject("card");
            JSONObject frame = new JSONObject();
            // The millisecond stamp gives each sticker its own id.
            frame.put("id", "st" + System.currentTimeMillis());
            frame.put("lid", topLayerId);
            frame.put("name", sticker.optString("mintUid", "sticker"));
            frame.put("zipUrl", card.getString("zipUrl"));
            frame.put("size", card.optString("size", "-1"));
            // Placed 30% across and 35% down, 0.4 of the card wide; relh is scaled by cardAspect
            // so the sticker is square: on a 0.5625 card it is 0.225 of the height, the same
            // pixels as 0.4 of the width.
            frame.put("relpx", 0.3);
            frame.put("relpy", 0.35);
            frame.put("relw", 0.4);
            frame.put("relh", 0.4 * cardAspect);
            CardActivity.addFrame(frame);
            exportDirty = true;
            // The new frame is drawn first as an empty view; downloadAssets then fetches its zip
            // and onDownloadSuccess draws the card again with its frames.
            reloadCard();
            downloadAssets();
        } catch (JSONException e) {
            Log.e("DPLog", "onTemplateSelected ==> JSONException caught : " + e.getMessage());
        }
    }

    /** An effect: it becomes the card's effect, drawn over the whole card. */
    @Override
    public void onFavouriteSelected(JSONObject effect) {
        if (effect == null) return;
        try {
            // The effect's animations show once their frames are unpacked, when onDownloadSuccess
            // renders again.
            CardActivity.setEffect(effect);
            exportDirty = true;
            renderCard();
            downloadAssets();
        } catch (JSONException e) {
            Log.e("DPLog", "onFavouriteSelected ==> JSONException caught : " + e.getMessage());
        }
    }

    @Override
    public void onSheetDismissed() {
    }

    private void downloadAssets() {
        // Names, zip URLs and sizes come from CardActivity as parallel lists.
        new ZipDownloadTask(this, CardActivity.getAllFrameNames(), CardActivity.getAllZipUrls(),
                CardActivity.getAllSizes()).execute();
    }

    @Override
    public void onDownloadSuccess() {
        // the unpacked frames can be shown now
        renderCard();
    }

    @Override
    public void onFailure() {
        Toast.makeText(this, R.string.asset_download_failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDownloadProgress(int progress) {
    }

    @Override
    public void onDownloadStarted() {
    }

    @Override
    public void onDownloadCancelled() {
    }

    @Override
    public void onProgressComplete() {
    }

    // ---- reminders, countdowns, RSVP ----

    @Override
    public void onOptionClicked(int viewID) {
        switch (viewID) {
            case R.id.contacts:
                startContacts();
                break;
            case R.id.msg:
                startRsvp();
                break;
            // The calendar link is built from the card's venue, address and first date; with no
            // app to open it a message is shown.
            case R.id.cal: {
                // the event goes to the user's calendar
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(buildCalendarLink().buildCalendarUrl(cardTitle())));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, R.string.no_app_to_open, Toast.LENGTH_SHORT).show();
                }
            }
            break;
        }
    }

    @Override
    public void onOptionClicked2(int viewID) {
        // The same contacts and RSVP choices, without the calendar.
        if (viewID == R.id.contacts) startContacts();
        else if (viewID == R.id.msg) startRsvp();
    }

    private void startContacts() {
        Intent intent = new Intent(this, ContactSelector2.class);
        intent.putExtra("remType", remType);
        startActivityForResult(intent, CONTACTS_REQUEST);
    }

    /** Guests answer to the host's number, so it is checked once before the guest list. */
    private void startRsvp() {
        // The check is asked for until it succeeds; onNumberVerified then calls this again and the
        // guest dialog opens.
        if (numberVerified) {
            new RsvpDialogFragment().show(getSupportFragmentManager(), RsvpDialogFragment.class.getName());
        } else {
            new NumberVerificationSheet().show(getSupportFragmentManager(), NumberVerificationSheet.class.getName());
        }
    }

    @Override
    public JSONObject getUserData() {
        // Made once; without a signed-in user it stays an empty object.
        if (userData == null) {
            userData = new JSONObject();
            FirebaseUser user = FirebaseAuth.getInstance().g();
            try {
                if (user != null) {
                    userData.put("uid", user.u1());
                    userData.put("name", user.m1());
                    userData.put("email", user.n1());
                }
            } catch (JSONException e) {
                Log.e("DPLog", "getUserData ==> JSONException caught : " + e.getMessage());
            }
        }
        return userData;
    }

    @Override
    public void onNumberVerified() {
        numberVerified = true;
        startRsvp();
    }

    /** The guests go into the card JSON's "rsvp" with the host's checked number. */
    @Override
    public void onGuestsUpdated(List<ContactDetails> guests) {
        if (guests == null) return;
        try {
            JSONObject card = CardActivity.getCardJson();
            JSONObject rsvp = card.optJSONObject("rsvp");
            if (rsvp == null) {
                rsvp = new JSONObject();
                card.put("rsvp", rsvp);
            }
            // The host number is written again each time from userData, "" when no mobile was
            // fetched.
            rsvp.put("host", getUserData().optString("mobile"));
            JSONArray list = rsvp.optJSONArray("guests");
            if (list == null) {
                list = new JSONArray();
                rsvp.put("guests", list);
            }
            // Guests are appended to any list already there, so a guest given twice gets two rows.
            for (ContactDetails guest : guests) {
                JSONObject row = new JSONObject();
                row.put("name", guest.getEmail());
                row.put("phone", guest.getPhone());
                list.put(row);
            }
        } catch (JSONException e) {
            Log.e("DPLog", "onGuestsUpdated ==> JSONException caught : " + e.getMessage());
        }
    }

    @Override
    public void onDone() {
    }

    // ---- text sheet (fixed fields like the venue open it) ----

    @Override
    public void onChangeClicked() {
        // The text sheet's choices act on the text editor.
        textEditor.onChangeClicked();
    }

    @Override
    public void onEditClicked() {
        textEditor.onEditClicked();
    }

    @Override
    public void onDeleteClicked() {
        textEditor.onDeleteClicked();
    }

    @Override
    public void onCancelled2() {
        textEditor.onCancelled2();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other requests, and a venue form left without saving, change nothing here.
        if (requestCode == VENUE_REQUEST && resultCode == RESULT_OK) {
            // the venue form rewrote the venue texts
            exportDirty = true;
            textEditor.hideEditor();
            renderCard();
        }
    }

    // ---- export ----

    private int cardDuration() {
        JSONObject data = CardActivity.getCardData();
        return data != null ? data.optInt("dur", DEFAULT_DURATION_MS) : DEFAULT_DURATION_MS;
    }

    private String cardKey() {
        // mintPid when set, else mintUid; it names the export files and the row DatabaseHelper
        // keeps them under.
        return !AppUtils.isBlank(CardActivity.mintPid) ? CardActivity.mintPid : CardActivity.mintUid;
    }

    private String cardTitle() {
        JSONObject card = CardActivity.getCardJson();
        return card != null ? card.optString("title", getString(R.string.app_name)) : getString(R.string.app_name);
    }

    /**
     * Makes the card's video (and GIF) unless an unchanged export is on file, then does the
     * action: save, upload, or share (to one app or through the chooser).
     */
    private void exportCard(int action, boolean gif, boolean free) {
        pendingAction = action;
        pendingGif = gif;
        pendingFree = free;
        // A free sample is always made anew: onComplete never stores it, so the stored files are
        // always those of the full card.
        if (!exportDirty && !free) {
            File[] files = DatabaseHelper.getInstance(this).getCardFiles(cardKey());
            // files[0] is the video and files[1] the GIF; the GIF has to exist only when one is
            // asked for.
            if (files[0] != null && files[0].exists() && (!gif || (files[1] != null && files[1].exists()))) {
                videoOutput = files[0];
                gifOutput = files[1];
                deliver();
                return;
            }
        }
        FileStorage storage = new FileStorage(this);
        if (!storage.isAvailable()) {
            Toast.makeText(this, R.string.export_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // The "_sample" suffix keeps a sample from writing over the full card's files.
        String name = cardKey() + (free ? "_sample" : "");
        videoOutput = storage.getVideoCardFile(name + ".mp4");
        gifOutput = gif ? storage.getGifCardFile(name + ".gif") : null;
        try {
            Intent intent = buildExportIntent(storage, free);
            // Before the service is bound the intent waits in pendingExport; an exception from the
            // snapshots or the command builder ends in the export-failed message.
            if (ffmpegService != null) startService(intent);
            else pendingExport = intent;
        } catch (Exception e) {
            Log.e("DPLog", "exportCard ==> exception caught : " + e.getMessage());
            Toast.makeText(this, R.string.export_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The card as one ffmpeg run: a still of the background and pictures (with a sample mark on a
     * free sample), then each frame animation and video in layer order, then a still of the
     * texts on top, and the background music.
     */
    private Intent buildExportIntent(FileStorage storage, boolean free) throws Exception {
        // Half the card's size, made even: 1080 x 1920 gives 540 x 960, and 540.5 rounds to 541
        // and becomes 542.
        int outWidth = even(CardActivity.getWidth2() * EXPORT_SCALE);
        int outHeight = even(CardActivity.getHeight2() * EXPORT_SCALE);
        // Screen pixels to export pixels: 540 / 1012.5 is about 0.533.
        float scale = outWidth / scaledCardWidth;
        int duration = cardDuration();
        File base = storage.getTempFile("export_base.png");
        File texts = storage.getTempFile("export_texts.png");
        // The base still takes the sample mark on a free sample; the text still never does.
        snapshot(base, outWidth, outHeight, false, free);
        snapshot(texts, outWidth, outHeight, true, false);

        FFmpegCommandBuilder builder = new FFmpegCommandBuilder();
        builder.addImageInput(base.getAbsolutePath(), 0, outWidth, outHeight, false, 0, 0, false);
        for (CardElement element : elements) {
            View view = element.view;
            // Positions are measured from the card's corner in cardView: a view at left 338 with
            // designLeft 33.75 starts at (int)(304.25 x 0.533) = 162 px in the export.
            int x = (int) ((view.getLeft() - designLeft) * scale);
            int y = (int) ((view.getTop() - offsetY) * scale);
            int w = even(view.getWidth() * scale), h = even(view.getHeight() * scale);
            // Pictures are not added here, since they are already in the base still.
            if (w <= 0 || h <= 0) continue;
            if (element.frame) {
                addAnimation(builder, frameDir(storage, element.json), element.json, duration, x, y,
                        element.getAngle(), w, h);
            } else if (view instanceof GifVideoView) {
                String path = element.json.optString("vurl");
                // A remote video must have been downloaded by its view; one without a local file
                // is left out.
                File local = path.contains("http") ? ((GifVideoView) view).getFile() : new File(path);
                if (local == null || !local.exists()) continue;
                Integer volume = trackVolumes.get(view.getId());
                addVideo(builder, local, duration, x, y, w, h, volume != null ? volume : 0);
            }
        }
        List<JSONObject> anims = CardActivity.getEffectAnims();
        if (anims != null) {
            // Effect animations span the whole export frame, unrotated.
            for (JSONObject anim : anims)
                addAnimation(builder, effectDir(storage, anim), anim, duration, 0, 0, 0, outWidth, outHeight);
        }
        // Texts are the last image input, so they lie over the videos and animations.
        builder.addImageInput(texts.getAbsolutePath(), 0, outWidth, outHeight, true, 0, 0, false);
        if (bgmFile != null && bgmFile.exists()) {
            // Without a later end the music runs for the card's duration from its start: a 2000 ms
            // start gives 7000 ms with the 5000 ms default.
            int end = bgmEndMs > bgmStartMs ? bgmEndMs : bgmStartMs + duration;
            builder.addAudioClip(bgmFile.getAbsolutePath(), bgmStartMs, end, bgmVolume);
        }
        String[] padding = builder.getPaddingArgs();
        LinkedList<String[]> concats = builder.getConcatCommands();
        String[] command = builder.buildFFmpegCommand(videoOutput.getAbsolutePath(), duration);
        // the stills loop without end, so the card's length bounds the output; players want yuv420p
        List<String> args = new ArrayList<>(Arrays.asList(command));
        // Inserted just before the command's last argument so they act as output options; 5000 ms
        // gives "-t 5.0".
        args.addAll(args.size() - 1, Arrays.asList("-t", String.valueOf(duration / 1000f), "-pix_fmt", "yuv420p"));

        Intent intent = new Intent(this, FFmpegService.class);
        intent.putExtra("ffOp", gifOutput != null ? 31 : 29);
        intent.putExtra("ffVOutput", videoOutput.getAbsolutePath());
        if (gifOutput != null) intent.putExtra("ffGOutput", gifOutput.getAbsolutePath());
        if (padding != null) intent.putExtra("AudPadCmd", padding);
        // The concat commands travel as "con_0" up to "con_(n-1)", with their count n in "ncon".
        intent.putExtra("ncon", concats.size());
        for (int i = 0; i < concats.size(); i++) intent.putExtra("con_" + i, concats.get(i));
        intent.putExtra("ffCmd", args.toArray(new String[0]));
        return intent;
    }

    /** Lays an unpacked animation (if its frames are there) over the card, looped for the card's length. */
    private static void addAnimation(FFmpegCommandBuilder builder, File dir, JSONObject json, int duration,
                                     int x, int y, int angle, int width, int height) throws Exception {
        File[] frames = frameFiles(dir);
        if (frames.length == 0) return;
        int fps = json.optInt("fps", DEFAULT_FPS);
        // Enough loops to fill the card's length: 5000 ms at 12 fps is 60 frames, so a 24-frame
        // animation needs ceil(2.5) = 3 loops.
        int loops = (int) Math.ceil(duration / 1000.0 * fps / frames.length);
        builder.addAnimationInput(framePattern(frames), 0, frames.length, loops, fps, x, y, angle, width, height, true);
    }

    private static int even(float value) {
        int v = Math.round(value);
        // Odd values go up by one, so the export sizes always come out even for the yuv420p
        // output.
        return v % 2 == 0 ? v : v + 1;
    }

    /** "dir/%03d.png" for frames named 001.png, 002.png ...; the numbering width comes from the first name. */
    private static String framePattern(File[] frames) {
        String first = frames[0].getName();
        // Example: "001.png" has 3 characters before ".png", giving "dir/%03d.png"; the pattern
        // matches only frames numbered at the same width as the first.
        int digits = first.length() - ".png".length();
        return new File(frames[0].getParentFile(), "%0" + digits + "d.png").getAbsolutePath();
    }

    /** Lays a video over the card, looped for the card's length, with its sound if it has any (one read of its metadata). */
    private static void addVideo(FFmpegCommandBuilder builder, File video, int duration, int x, int y,
                                 int width, int height, int volume) throws Exception {
        long length = 0;
        boolean audio = false;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(video.getAbsolutePath());
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Sound is added only when the metadata reports an audio track; an unreadable file
            // leaves the length at 0 and no sound.
            audio = "yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
            length = ms != null ? Long.parseLong(ms) : 0;
        } catch (RuntimeException e) {
            // unreadable: played once, without sound
        } finally {
            try {
                // Released in every case; an error on release is ignored.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        // A 2000 ms video in a 5000 ms card plays ceil(2.5) = 3 times; an unknown length plays it
        // once.
        int loops = length > 0 ? (int) Math.ceil((double) duration / length) : 1;
        builder.addVideoInput(video.getAbsolutePath(), null, width, height, x, y, loops, volume, true, audio);
    }

    /**
     * Draws the card area into a PNG of the export size: either the texts alone on a clear
     * ground, or everything but the texts, animations and videos (which ffmpeg lays over it).
     */
    private void snapshot(File file, int width, int height, boolean textsOnly, boolean sampleMark) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Scaled so screen pixels of the card map onto export pixels, and shifted so the card's
        // corner, not cardView's, lands at the origin.
        canvas.scale(width / scaledCardWidth, height / scaledCardHeight);
        canvas.translate(-designLeft, -offsetY);
        List<View> hidden = new ArrayList<>();
        for (int i = 0; i < cardView.getChildCount(); i++) {
            View child = cardView.getChildAt(i);
            boolean isText = textViewIds.containsValue(child.getId());
            // Effects, frame animations and videos stay out of the stills because ffmpeg lays them
            // over the base.
            boolean moving = effectViews.contains(child) || isMoving(child);
            boolean show = textsOnly ? isText : !isText && !moving;
            // Only visible views are hidden and shown again afterwards, so views already hidden
            // stay hidden.
            if (!show && child.getVisibility() == View.VISIBLE) {
                child.setVisibility(View.INVISIBLE);
                hidden.add(child);
            }
        }
        List<View> framed = new ArrayList<>();
        if (textsOnly) {
            // selection frames are not part of the card
            for (Integer id : textViewIds.values()) {
                View text = cardView.findViewById(id);
                // Removed backgrounds come back as the dotted selection frame once drawing is
                // done.
                if (text != null && text.getBackground() != null) {
                    framed.add(text);
                    text.setBackground(null);
                }
            }
        }
        // Drawing is synchronous on the current views, so the hidden ones are restored straight
        // after.
        cardView.draw(canvas);
        for (View view : hidden) view.setVisibility(View.VISIBLE);
        for (View view : framed) view.setBackgroundResource(R.drawable.dotted);
        if (sampleMark) {
            Canvas mark = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Semi-transparent white with a dark shadow at 1/16 of the height, 60 px on a 960 px
            // export, with its baseline centred at mid-height.
            paint.setColor(0x99FFFFFF);
            paint.setTextSize(height / 16f);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setShadowLayer(4, 2, 2, Color.BLACK);
            mark.drawText(getString(R.string.sample_mark), width / 2f, height / 2f, paint);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private boolean isMoving(View view) {
        // True for frame animations and videos among the elements; pictures, and views that are
        // not elements such as the background, give false.
        for (CardElement element : elements)
            if (element.view == view) return element.frame || view instanceof GifVideoView;
        return false;
    }

    /** FFmpegService's reports on the export. */
    private final FFmpegService.FFmpegListener exportListener = new FFmpegService.FFmpegListener() {
        @Override
        public void onStart() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onError(int errorCode) {
            progressBar.setVisibility(View.GONE);
            Log.e("DPLog", "ffmpeg error : " + errorCode);
            Toast.makeText(DesignPreviewActivity2.this, R.string.export_failed, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onComplete(boolean succeeded, int operation, String outputVideo, String outputGif) {
            progressBar.setVisibility(View.GONE);
            // A success report without the video file on disk counts as a failure.
            if (!succeeded || videoOutput == null || !videoOutput.exists()) {
                Toast.makeText(DesignPreviewActivity2.this, R.string.export_failed, Toast.LENGTH_SHORT).show();
                return;
            }
            // Only a full card is recorded and marks the export clean; a sample leaves the saved
            // files and exportDirty as they were.
            if (!pendingFree) {
                DatabaseHelper.getInstance(DesignPreviewActivity2.this).saveCardFiles(cardKey(), videoOutput, gifOutput);
                exportDirty = false;
            }
            deliver();
        }

        @Override
        public void onReady(boolean ready) {
        }
    };

    private void deliver() {
        // The GIF goes out only if it was asked for and exists; otherwise the video does.
        File file = pendingGif && gifOutput != null && gifOutput.exists() ? gifOutput : videoOutput;
        String mime = file == gifOutput ? "image/gif" : "video/mp4";
        switch (pendingAction) {
            case R.id.save:
                Toast.makeText(this, getString(R.string.card_saved, file.getAbsolutePath()), Toast.LENGTH_LONG).show();
                break;
            case R.id.upload:
                // The upload goes through the shared cache's client; success is judged by the HTTP
                // status alone.
                memoryCache().uploadMedia(file, mime, new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        Toast.makeText(DesignPreviewActivity2.this, response.isSuccessful()
                                ? R.string.card_uploaded : R.string.upload_failed, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Toast.makeText(DesignPreviewActivity2.this, R.string.upload_failed, Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            default:
                share(file, mime, pendingAction);
        }
    }

    /** Sends the card with its calendar and map links, to the chosen app or through the chooser. */
    private void share(File file, String mime, int target) {
        // The same FileProvider authority as the camera screen; FLAG_GRANT_READ_URI_PERMISSION
        // lets the receiving app read the file.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        StringBuilder text = new StringBuilder(cardTitle());
        CalendarLink link = buildCalendarLink();
        link.buildCalendarUrl(cardTitle());
        text.append("\n");
        link.appendCalendarText(getResources(), text);
        text.append("\n");
        link.appendMapText(getResources(), text);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(mime);
        send.putExtra(Intent.EXTRA_STREAM, uri);
        send.putExtra(Intent.EXTRA_TEXT, text.toString().trim());
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Each named target maps to its app's package and any other action goes through the
        // chooser; a missing app ends in ActivityNotFoundException and a message.
        String app = target == R.id.whats_app ? "com.whatsapp"
                : target == R.id.facebook ? "com.facebook.katana"
                : target == R.id.twitter ? "com.twitter.android" : null;
        try {
            if (app != null) {
                send.setPackage(app);
                startActivity(send);
            } else {
                startActivity(Intent.createChooser(send, getString(R.string.design_share)));
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.no_app_to_open, Toast.LENGTH_SHORT).show();
        }
    }

    /** The event as the card tells it: venue ("vname"), address ("vadd"), the map link the venue form saved, the date. */
    private CalendarLink buildCalendarLink() {
        CalendarLink link = new CalendarLink();
        JSONObject venue = CardActivity.getTextItem("vname");
        JSONObject address = CardActivity.getTextItem("vadd");
        if (venue != null) link.setVenue(venue.optString("text"));
        if (address != null) link.setAddressLine2(address.optString("text"));
        JSONObject[] forms = CardActivity.getForms();
        if (forms != null)
            for (JSONObject form : forms)
                if (form != null && form.has("locUrl")) link.setMapUrl(form.optString("locUrl"));
        try {
            List<String> dates = CardActivity.getFormattedDates();
            if (!dates.isEmpty()) {
                // Only the first date is used, as both start and end of the event; a date that
                // does not parse leaves the link without dates.
                String start = AppUtils.reformatDate(dates.get(0), "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyyMMdd'T'HHmmss");
                if (start != null) link.setDates(start + "/" + start);
            }
        } catch (JSONException e) {
            Log.e("DPLog", "buildCalendarLink ==> JSONException caught : " + e.getMessage());
        }
        return link;
    }
}
