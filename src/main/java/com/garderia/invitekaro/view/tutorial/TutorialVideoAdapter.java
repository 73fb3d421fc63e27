/*
 * Shows tutorial videos in a RecyclerView, each row with a Glide-loaded thumbnail, a title and a
 * play button, and plays videos inline. The playingHolder field tracks the one row treated as
 * playing. The play button, focus loss, completion, recycling and resetPlayback all update it, and
 * the prepared callback starts a video only if its row is still that holder. Each CurrencyInfo
 * item supplies the video path from its currency code, the title from its symbol and the thumbnail
 * source from its label.
 */
package com.garderia.invitekaro.view.tutorial;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.garderia.invitekaro.AppResourceManager;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.model.CurrencyInfo;

import java.util.List;

public class TutorialVideoAdapter extends RecyclerView.Adapter<TutorialVideoAdapter.VideoViewHolder> {

    /**
     * Both icons are tinted through the white theme, so they stay visible over the thumbnail and
     * video.
     */
    private Drawable playIcon;
    private Drawable stopIcon;

    private List<CurrencyInfo> videos;
    /**
     * Shared by all holders through the inner class; null means no row counts as playing.
     */
    VideoViewHolder playingHolder;

    AppResourceManager appManager;
    Activity activity;

    public TutorialVideoAdapter(Activity activity, List<CurrencyInfo> videos) {
        this.activity = activity;
        this.videos = videos;

        ContextThemeWrapper cat = new ContextThemeWrapper(activity, R.style.white_tint_theme);
        playIcon = VectorDrawableCompat.create(activity.getResources(), R.drawable.ic_play_24dp, cat.getTheme());
        stopIcon = VectorDrawableCompat.create(activity.getResources(), R.drawable.ic_stop_24dp, cat.getTheme());

        appManager = AppResourceManager.getInstance(activity);
        appManager.getMemoryCache();
    }

    @Override
    public void onBindViewHolder(VideoViewHolder holder, int position) {

        // A recycled holder may still show the stop icon or a hidden thumbnail, so binding
        // restores the idle look.
        holder.playButton.setImageDrawable(playIcon);
        // The click handler reads this path later to decide whether to load a new file.
        holder.videoPath = videos.get(position).getCurrencyCode();

        holder.titleText.setText(videos.get(position).getSymbol());

        com.bumptech.glide.Glide.with(activity)
            .load(videos.get(position).getLabel())
            .into(holder.thumbnail);

        holder.thumbnail.setVisibility(View.VISIBLE);
    }

    @Override public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rItemView = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.tutorial_video_item, parent, false);
        return new VideoViewHolder(rItemView);
    }

    /**
     * A recycled row that was playing drops its playing mark and its idle look comes back.
     * stopPlayback runs for every recycled row so no player keeps running off screen.
     */
    @Override public void onViewRecycled(VideoViewHolder holder) {
        if (holder == playingHolder) {
            playingHolder = null;
            holder.resetPlayback();
        }
        holder.videoView.stopPlayback();
        super.onViewRecycled(holder);
    }

    /**
     * Replaces the whole list and redraws every row; playingHolder is left as it is.
     */
    public void setVideos(List<CurrencyInfo> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Assumes the list is not null; a null list from the constructor or setVideos would throw
        // here.
        return videos.size();
    }

    class VideoViewHolder extends RecyclerView.ViewHolder {

        private ImageButton playButton;
        private TextView titleText;
        private ImageView thumbnail;
        private VideoView videoView;
        String videoPath;

        public VideoViewHolder(View aViewHierarchy) {
            super(aViewHierarchy);

            playButton = (ImageButton)aViewHierarchy.findViewById(R.id.play);
            thumbnail = (ImageView)aViewHierarchy.findViewById(R.id.image);
            titleText = (TextView)aViewHierarchy.findViewById(R.id.vidNameText);

            videoView = (VideoView)aViewHierarchy.findViewById(R.id.video);
            // Runs once setVideoPath has prepared the file. Example: tap row A, then row B before
            // A is ready; playingHolder is then B, so A's callback starts nothing.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.getVideoWidth();
                    mp.getVideoHeight();

                    VideoViewHolder rHolder = VideoViewHolder.this;
                    if (playingHolder == rHolder) {
                        thumbnail.setVisibility(View.GONE);
                        videoView.setVisibility(View.VISIBLE);
                        videoView.seekTo(0);
                        videoView.start();
                    }
                }
            });
            // The click handler requests focus for the video view, so losing focus resets the row,
            // but only while it is still the playing row.
            videoView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    Log.v("Video", "onFocusChange" + hasFocus);

                    if (!hasFocus) {
                        VideoViewHolder rHolder = VideoViewHolder.this;
                        if (playingHolder == rHolder) {
                            rHolder.resetPlayback();
                        }
                    }
                }
            });
            videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    Log.v("Video", "onInfo" + what + " " + extra);
                    return false;
                }
            });
            // When a video ends, the thumbnail comes back and the playing mark is cleared, so the
            // next tap on this row starts playback again.
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.v("Video", "onCompletion");

                    VideoViewHolder rHolder = VideoViewHolder.this;

                    rHolder.thumbnail.setVisibility(View.VISIBLE);
                    if (rHolder.videoView.getVisibility() == View.VISIBLE) {
                        rHolder.videoView.setVisibility(View.INVISIBLE);
                    }
                    playingHolder = null;
                }
            });

            // Tapping the playing row stops it. Tapping another row first pauses the old row and
            // restores its thumbnail and play icon, then marks this row as playing.
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VideoViewHolder rHolder = VideoViewHolder.this;
                    if (playingHolder == rHolder) {
                        rHolder.resetPlayback();
                        return;
                    }
                    if (playingHolder != null && playingHolder != rHolder) {
                        //reset video handler state
                        VideoViewHolder onFocusLostHolder = playingHolder;
                        onFocusLostHolder.videoView.pause();
                        onFocusLostHolder.thumbnail.setVisibility(View.VISIBLE);
                        onFocusLostHolder.playButton.setVisibility(View.VISIBLE);
                        onFocusLostHolder.playButton.setImageDrawable(playIcon);
                        if (onFocusLostHolder.videoView.getVisibility() == View.VISIBLE) {
                            onFocusLostHolder.videoView.setVisibility(View.INVISIBLE);
                        }
                        playingHolder = null;
                    }
                    playingHolder = rHolder;
                    rHolder.playButton.setImageDrawable(stopIcon);
                    rHolder.videoView.setVisibility(View.VISIBLE);
                    rHolder.thumbnail.setVisibility(View.INVISIBLE);
                    // With a non-empty path, setVideoPath prepares the file and onPrepared starts
                    // it. With an empty path, whatever the view already holds is rewound and
                    // started at once.
                    if (!rHolder.getVideoPath().isEmpty()) {
                        rHolder.videoView.setVideoPath(rHolder.getVideoPath());
                        rHolder.videoView.requestFocus();
                    } else {
                        rHolder.videoView.requestFocus();
                        rHolder.videoView.seekTo(0);
                        rHolder.videoView.start();
                    }
                }
            });
        }

        public String getVideoPath() {
            return videoPath;
        }

        /**
         * Pauses rather than stops, then restores the idle look and clears the playing mark. It is
         * called on a second tap, on focus loss and on recycling.
         */
        public void resetPlayback() {
            videoView.pause();
            // INVISIBLE rather than GONE keeps the video view's space in the layout.
            if (videoView.getVisibility() == View.VISIBLE) {
                videoView.setVisibility(View.INVISIBLE);
            }
            thumbnail.setVisibility(View.VISIBLE);
            playButton.setImageDrawable(playIcon);
            playingHolder = null;
        }
    }
}
