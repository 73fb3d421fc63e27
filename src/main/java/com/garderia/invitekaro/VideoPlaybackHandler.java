package com.garderia.invitekaro;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.garderia.invitekaro.view.VideoClipperView;

import java.lang.ref.WeakReference;

/**
 * Polls the player on the looper it was created for, looping playback between a start and end
 * position in milliseconds.
 */
public class VideoPlaybackHandler extends Handler
{
    /**
     * Weak references so a pending poll message does not keep the player or view alive.
     */
    private WeakReference<MediaPlayer> playerRef;
    private WeakReference<VideoClipperView> viewRef;
    private int volumeLevel;
    //If the view reference is not available these will be used as fallback.
    private int startFallback;
    private int endFallback;

    public VideoPlaybackHandler(MediaPlayer player, VideoClipperView view, int startVolume)
    {
        volumeLevel = startVolume;

        playerRef = new WeakReference<>(player);
        viewRef = new WeakReference<>(view);
    }

    public void setPlayer(MediaPlayer player)
    {
        playerRef = new WeakReference<>(player);
    }

    public void setRange(int startMillis, int endMillis)
    {
        startFallback = startMillis;

        endFallback = endMillis;
    }

    /**
     * vol is 0 to 100; changeVolLevelAlso decides whether it also becomes the level restored after
     * each loop.
     */
    public void setVolume(int vol, MediaPlayer player, boolean changeVolLevelAlso)
    {
        //Set the volume level here with vol as parameter
        if (changeVolLevelAlso)
        {
            volumeLevel = vol;
        }

        if (player == null)
        {
            player = playerRef.get();
        }

        if (player != null)
        {
            int i = 100 - vol;

            // Logarithmic curve: vol 100 gives 1.0, vol 50 gives 1 - ln(50)/ln(100), about 0.15,
            // vol 0 gives 0.
            float volume = (float) (1 - (i > 0 ? Math.log(i) : 0) / Math.log(100));

            Log.e("AHLog", "setting volume : " + volume);

            player.setVolume(volume, volume);
        }
        else
        {
            Log.e("AHLog", "mediaplayer is null");
        }
    }

    @Override
    public void handleMessage(Message msg)
    {
        //This handler is to handle the samples and restarting while looping back to start of the video.
        //Called every 80ms to check current video position/sample and seek back if greater than setValue.

        MediaPlayer player = playerRef.get();

        VideoClipperView view = viewRef.get();

        // The view's current range wins over the values passed to setRange.
        int startFrom = view == null ? startFallback : (int) view.getStartTime();

        int endTo = view == null ? endFallback : (int) view.getEndTime();

        try
        {
            if (player != null && player.isPlaying())
            {
                int position = player.getCurrentPosition();

                // Pause, seek and start run in that order so playback resumes from startFrom.
                if (position > endTo) //If position has exceeded setValue
                {
                    player.pause();
                    player.seekTo(startFrom);
                    player.start();

                    Log.e("AHLog", "handleMessage restarting and calling setVolume");

                    // Restores the full level after the fade below lowered it; false keeps
                    // volumeLevel unchanged.
                    setVolume(volumeLevel, player, false);
                }
                else
                {
                    if (endTo - position <= 2000 && volumeLevel > 0 && player.isPlaying())
                    {
                        //Halve the volume during the last 2 seconds
                        Log.e("AHLog", "handleMessage calling setVolume");
                        // Uses volumeLevel, not the current volume, so repeated polls keep it at
                        // half rather than halving again.
                        setVolume((int) (volumeLevel * 0.5f), player, false);
                    }
                }
            }

            // Reschedules itself every 80 ms; an IllegalStateException skips this, so polling
            // stops until a message is sent again.
            sendEmptyMessageDelayed(37, 80);
        }
        catch (IllegalStateException ex)
        {
            Log.e("AHLog", "IllegalStateException caught : " + ex.getMessage());
        }
        super.handleMessage(msg);
    }
}
