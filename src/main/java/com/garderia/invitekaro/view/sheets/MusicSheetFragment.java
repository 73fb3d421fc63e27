/*
 * A bottom sheet where the user picks background audio, trims it to a fixed-length window on a
 * VideoClipperView, sets its volume, and adjusts the volumes of other tracks passed in the
 * arguments. A pick goes through ACTION_GET_CONTENT and is copied into a FileStorage temp file.
 * initMediaPlayer then prepares a MediaPlayer asynchronously, and the prepared listener starts
 * playback driven by a VideoPlaybackHandler that shares the player and clipper. Track volume
 * changes go to the host at once through MusicSheetListener. "Done" releases the player and
 * reports the file, volume and clip bounds. onStop releases the player, and onStart recreates it
 * when the audio file exists.
 */
package com.garderia.invitekaro.view.sheets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.garderia.invitekaro.AppUtils;
import com.garderia.invitekaro.FileStorage;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.VideoPlaybackHandler;
import com.garderia.invitekaro.view.VideoClipperView;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MusicSheetFragment extends BottomSheetDialogFragment {

    private VideoClipperView clipper;
    private ImageView playButton;
    private ConstraintLayout layout;
    private AppCompatSeekBar volumeSeekBar;
    private MediaPlayer player;
    private VideoPlaybackHandler playbackHandler;
    private File bgmFile;
    private FileStorage storage;

    /**
     * Parallel arrays read at the same index i: trackIds[i], trackVolumes[i], trackViews[i].
     * trackViews is sized from trackVolumes while the row loop runs over trackIds, so the two
     * input arrays must be the same length.
     */
    private int[] trackIds;
    private int[] trackVolumes;
    private TrackVolumeListener[] trackViews;

    /**
     * The clip bounds are the clipper's times cast to int. durationMs defaults to 15000 and sets
     * the fixed window length.
     */
    private int clipStartSec, clipEndSec, bgmVolume, durationMs;

    private VectorDrawableCompat stopIcon;
    private VectorDrawableCompat playIcon;
    private VectorDrawableCompat volumeIcon;

    /**
     * Set true only by preparedListener and cleared each time initMediaPlayer starts, so the play
     * button does nothing until preparation finishes.
     */
    private boolean prepared = false;

    private Activity activity;

    /**
     * Moving the slider pauses playback, seeks to the new start and resets the icon, so the user
     * replays from the new window. It does nothing when no player exists.
     */
    private VideoClipperView.OnSliderPositionChangeListener sliderListener = (startTime, endTime) -> {
        if(player != null) {
            clipStartSec = (int)startTime;
            clipEndSec = (int)endTime;

            if(player.isPlaying()) {
                player.pause();
            }

            player.seekTo(clipStartSec);
            playButton.setImageDrawable(playIcon);
        }
    };

    private View.OnClickListener clickListener = view -> {
        switch (view.getId()) {
            case R.id.gallery:
                Intent intent = new Intent();
                intent.setType("audio/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Request code 2 is the one onActivityResult checks.
                startActivityForResult(intent, 2);
                break;
            case R.id.play:
                if(player != null) {
                    Log.e("MDBSLog", "chkAndPlay clicked prepared : " + prepared);
                    // Plays when the player is prepared and idle. When it is playing, pauses and
                    // rewinds to the clip start instead. When it is unprepared and idle, does
                    // nothing.
                    if (prepared && !player.isPlaying()) {
                        startPlayback();
                    }
                    else {
                        if(player.isPlaying()) {
                            player.pause();
                            player.seekTo(clipStartSec);
                            // Drops the pending handler message 37 that startPlayback posts, so
                            // the handler stops acting on the paused player.
                            playbackHandler.removeMessages(37);
                            playButton.setImageDrawable(playIcon);
                        }
                    }
                }
                break;
            case R.id.done:
                if(player != null) {
                    // Playback is stopped and released before reporting, so the host receives the
                    // file and not a running player.
                    if(player.isPlaying()) {
                        player.stop();
                    }

                    if(playbackHandler != null){
                        playbackHandler.removeMessages(37);
                        playbackHandler = null;
                    }
                    player.release();
                    player = null;
                }
                if(activity instanceof MusicSheetListener) {
                    // The bounds are read fresh from the clipper instead of relying on the last
                    // slider callback. bgmFile can still be null if nothing was picked and no
                    // "bgmpath" was given.
                    clipStartSec = (int)clipper.getStartTime();
                    clipEndSec = (int)clipper.getEndTime();
                    ((MusicSheetListener)activity)
                            .onBgmApplied(bgmFile, bgmVolume, clipStartSec, clipEndSec);
                }
                dismiss();
                break;
            case R.id.cancel:
                // Closes without reporting; onStop then releases the player.
                dismiss();
                break;
        }
    };

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Kept even when no handler exists: a later startPlayback uses it when creating the
            // handler, and "done" reports it.
            bgmVolume = progress;
            if(playbackHandler != null) {
                playbackHandler.setVolume(bgmVolume, player, true);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Starts playback as soon as preparation ends, so a newly picked file plays without another
     * tap.
     */
    private MediaPlayer.OnPreparedListener preparedListener = mp -> {
        prepared = true;
        startPlayback();
    };

    /**
     * Adds a square icon aligned to the parent's left with marginStart, with its bottom placed
     * marginBottom above the anchor's top. Anchoring each new icon to the previous one stacks the
     * rows upward from the divider.
     */
    private ImageView addIconView(int id, int width, int height, int marginStart, int marginBottom, int anchorId) {
        ImageView icon = new ImageView(activity);
        icon.setId(id);

        layout.addView(icon, width, height);
        icon.setImageDrawable(volumeIcon);

        ConstraintSet constraintSet = new ConstraintSet();
        // Cloned after addView so that the constraint set includes the new view.
        constraintSet.clone(layout);
        constraintSet.connect(id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, marginStart);
        constraintSet.connect(id, ConstraintSet.BOTTOM, anchorId, ConstraintSet.TOP, marginBottom);
        constraintSet.applyTo(layout);

        return icon;
    }

    /**
     * Places a seek bar that stretches from the icon's right edge to the parent's right edge,
     * centred vertically on the icon by tying its top and bottom to the icon's.
     */
    private AppCompatSeekBar addTrackSeekBar(int id, int marginStart, int marginEnd, int iconId) {
        AppCompatSeekBar bar = new AppCompatSeekBar(activity);
        bar.setId(id);
        layout.addView(bar, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(layout);
        constraintSet.constrainWidth(id, ConstraintSet.MATCH_CONSTRAINT);
        constraintSet.connect(id, ConstraintSet.LEFT, iconId, ConstraintSet.RIGHT, marginStart);
        constraintSet.connect(id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, marginEnd);
        constraintSet.connect(id, ConstraintSet.TOP, iconId, ConstraintSet.TOP, 0);
        constraintSet.connect(id, ConstraintSet.BOTTOM, iconId, ConstraintSet.BOTTOM, 0);

        constraintSet.applyTo(layout);
        return bar;
    }

    /**
     * One per track row. It fixes the bar's range to 0..100, starts it at the given volume, and
     * reports every change to the host with the track id.
     */
    class TrackVolumeListener implements SeekBar.OnSeekBarChangeListener{

        private int volume, trackId;

        public TrackVolumeListener(AppCompatSeekBar bar, int val, int trackId, int viewId) {
            this.volume = val;
            this.trackId = trackId;
            bar.setMax(100);
            bar.setProgress(volume);
            bar.setOnSeekBarChangeListener(this);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            volume = progress;
            if(activity instanceof MusicSheetListener) {
                ((MusicSheetListener)activity).onTrackVolumeChanged(trackId, volume);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    /**
     * Copies only when storage is available. Failures are logged and not rethrown, so the target
     * file may be missing afterwards. Each stream is set to null after a normal close, so the
     * finally block closes only a stream that an exception left open.
     */
    private void copyUriToFile(File file, Uri uri) {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            if(storage.isAvailable()) {
                inputStream = activity.getContentResolver().openInputStream(uri);

                outputStream = new BufferedOutputStream(new FileOutputStream(
                        file.getAbsolutePath()));

                AppUtils.copyStream(inputStream, outputStream);
                inputStream.close();
                inputStream = null;
                outputStream.close();
                outputStream = null;
            }
        } catch (FileNotFoundException e) {
            Log.e("MDBSLog", "onActivityResult FileNotFoundException CAUGHT : " + e.getMessage());
        } catch (IOException e) {
            Log.e("MDBSLog", "onActivityResult IOException CAUGHT : " + e.getMessage());
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                // Assumes that a RESULT_OK reply carries a data URI.
                Uri uri = data.getData();
                String uriString = uri.toString();
                String mimeType = AppUtils.resolveMimeType(activity, uri);

                Log.e("MDBSLog", "uri : " + uriString + " mimeType : " + mimeType);
                // MimeTypeMap gives an extension such as "mp3" for "audio/mpeg", which yields a
                // temp file named "bgm_audio.mp3".
                String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);

                File file = storage.getTempFile("bgm_audio."+extension);

                copyUriToFile(file, uri);
                // bgmFile is set even if the copy failed, and the player is reinitialised with it
                // here.
                bgmFile = file;
                initMediaPlayer();
            }
            else {
                Log.e("MDBSLog", "onActivityResult result not OK");
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside taps do not dismiss the sheet; only the cancel and done buttons
        // close it.
        setCancelable(false);
        Bundle args = getArguments();
        if(args != null) {
            trackIds = args.getIntArray("vvids");
            trackVolumes = args.getIntArray("vvols");
            if(trackVolumes != null) {
                trackViews = new TrackVolumeListener[trackVolumes.length];
            }
            bgmVolume = args.getInt("bgmvol", 50);
            // Defaults to 15000 ms when "dur" is absent.
            durationMs = args.getInt("dur", 15000);

            String path = args.getString("bgmpath");
            if(path != null) {
                bgmFile = new File(path);
            }

        } else {
            // Defaults used when no bundle was given.
            bgmVolume = 50;
            durationMs = 15 * 1000;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.music_dialog_sheet, container, false);
    }

    /**
     * Needs a non-null bgmFile. A playing player is stopped, reset and reused with the new source.
     * Otherwise any old player is released and a new one gets the prepared listener and is handed
     * to an existing handler. Both paths clear prepared and point the clipper at the file.
     */
    private void initMediaPlayer() {
        try {
            Log.e("MDBSLog", "initMediaPlayer called!!");
            if(player != null && player.isPlaying()) {
                prepared = false;
                player.stop();
                player.reset();
                Uri uri = Uri.fromFile(bgmFile);
                player.setDataSource(activity, uri);
                player.prepareAsync();
                clipper.setVideoUri(uri);
            }
            else {
                prepared = false;
                Uri uri = Uri.fromFile(bgmFile);

                if(player != null) {
                    player.release();
                }

                player = new MediaPlayer();
                player.setDataSource(activity, uri);
                player.setOnPreparedListener(preparedListener);
                player.prepareAsync();

                if(playbackHandler != null) {
                    playbackHandler.setPlayer(player);
                }
                clipper.setVideoUri(uri);
            }
        }
        catch (IOException e) {
            Log.e("MDSBLog", "IOException caught : " + e.getMessage());
        }
    }

    private void startPlayback() {
        if(playbackHandler == null) {
            // Created once with the current volume, then reused. initMediaPlayer updates its
            // player through setPlayer.
            playbackHandler = new VideoPlaybackHandler(player, clipper, bgmVolume);
        }
        player.start();
        // Removing before sending leaves exactly one message 37 pending from this call, even when
        // playback restarts.
        playbackHandler.removeMessages(37);
        playbackHandler.sendEmptyMessage(37);
        playButton.setImageDrawable(stopIcon);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = getActivity();
        Resources resources = activity.getResources();

        storage = new FileStorage(activity);
        layout = view.findViewById(R.id.main_layout);
        clipper = view.findViewById(R.id.bg_music_crop);
        clipper.setOnSliderPositionChangeListener(sliderListener);

        View divider = view.findViewById(R.id.divider);

        Button cancel = view.findViewById(R.id.cancel);
        cancel.setOnClickListener(clickListener);
        Button done = view.findViewById(R.id.done);
        done.setOnClickListener(clickListener);
        playButton = view.findViewById(R.id.play);
        playButton.setOnClickListener(clickListener);
        view.findViewById(R.id.gallery).setOnClickListener(clickListener);

        androidx.appcompat.view.ContextThemeWrapper wrapper = new androidx.appcompat.view.ContextThemeWrapper(activity,
                R.style.light_blue_tint_theme);
        stopIcon = VectorDrawableCompat.create(resources, R.drawable.ic_stop_24dp, wrapper.getTheme());
        playIcon = VectorDrawableCompat.create(resources, R.drawable.ic_play_24dp, wrapper.getTheme());
        volumeIcon = VectorDrawableCompat.create(resources, R.drawable.ic_volume_24dp, wrapper.getTheme());

        playButton.setImageDrawable(playIcon);

        volumeSeekBar = view.findViewById(R.id.bgvol);
        volumeSeekBar.setProgress(bgmVolume);
        volumeSeekBar.setOnSeekBarChangeListener(seekListener);

        // Min and max are equal, which fixes the window length, rounded to whole seconds. Example:
        // 15000 ms gives 15, and 14600 ms gives (int)15.1 = 15.
        clipper.setMinDuration((int) ((float) durationMs / 1000 + 0.5f));
        clipper.setMaxDuration((int) ((float) durationMs / 1000 + 0.5f));

        Log.e("MDBSLog" , "cardDuration : " + durationMs);

        clipper.setIsAudio(true);

        if(trackIds != null && trackIds.length > 0) {
            divider.setVisibility(View.VISIBLE);
            DisplayMetrics metrics = resources.getDisplayMetrics();
            // 16dp margins and 36dp icons, rounded to the nearest pixel. At density 2.0 that is 32
            // px and 72 px.
            int margin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, metrics) + 0.5f);
            int dimension = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36f, metrics) + 0.5f);
            int last = 0;

            for(int i = 0; i < trackIds.length; i++) {
                int id = View.generateViewId();
                ImageView icon = addIconView(id, dimension, dimension, margin, margin,
                        (i == 0) ? R.id.divider : last);
                AppCompatSeekBar trackBar = addTrackSeekBar(View.generateViewId(), 0,
                        0, id);
                // Requires trackVolumes, and therefore trackViews, to be non-null and at least as
                // long as trackIds.
                trackViews[i] = new TrackVolumeListener(trackBar, trackVolumes[i], trackIds[i], id);

                last = id;
            }
        }

        // Prepares a preset file at once. onStart runs after this, finds a player, and skips its
        // own initialisation.
        if(bgmFile != null && bgmFile.exists()) {
            initMediaPlayer();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Recreates the player that onStop released when the sheet comes back.
        if(player == null && bgmFile != null && bgmFile.exists()) {
            initMediaPlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(player != null) {
            // The player is stopped if playing and always released before the reference is
            // cleared.
            if(player.isPlaying()) {
                player.stop();
            }
            player.release();
        }
        player = null;
        // The handler itself is kept; a later initMediaPlayer hands it the new player.
        if(playbackHandler != null) {
            playbackHandler.removeMessages(37);
        }
    }

    /**
     * Implemented by the host activity. Without it, volume changes and the "done" result are not
     * delivered.
     */
    public interface MusicSheetListener {
        void onBgmApplied(File audio, int volume, int clipStart, int clipEnd);
        void onTrackVolumeChanged(int videoId, int volume);
    }
}
