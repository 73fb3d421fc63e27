/*
 * Robolectric tests of CountdownSampleActivity against StubServer. start() builds the activity and
 * waits on the main thread until twelve clips sit in its external cache and vidPathSet is true.
 * The first test then fires the video views' prepared and completion listeners by hand and
 * advances the main looper, stepping through title fade, countdown, card and the next day. The
 * second test drops the card's media entry from the server state and checks that the screen stays
 * on its spinner while it retries. tearDown winds down whatever controller the test built.
 */
package com.garderia.invitekaro.onboarding;

import static com.garderia.invitekaro.Cards.awaitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.garderia.invitekaro.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.time.Duration;

import stubs.server.StubServer;

/** The countdown sample downloads its videos from the server stand-in and plays them in turn. */
@RunWith(RobolectricTestRunner.class)
public class CountdownSampleActivityTest {

    /**
     * The mintUid of the card's media entry; the activity saves its video as this value plus
     * ".mp4" in the external cache.
     */
    private static final String CARD = "N1pGclVaZk5WY213bUd3YjRxd0g2QT09";
    /**
     * Byte length of the clip file, read relative to the working directory; each downloaded file
     * is expected to have this length, so the server answers every media entry with this clip.
     */
    private static final long CLIP = new File("stubs/server/clip.mp4").length();
    /**
     * Each test assigns this before tearDown calls pause, stop and destroy on it.
     */
    private ActivityController<CountdownSampleActivity> controller;

    @Before
    public void setUp() {
        // Starting and then resetting gives each test the server's default state, whatever an
        // earlier test put there.
        StubServer.start();
        StubServer.reset();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        // Resetting here too keeps a test's edited media list from reaching the next test.
        StubServer.reset();
    }

    @Test
    public void downloadsTheSampleVideosThenPlaysCountdownThenCardAndMovesToTheNextDay() {
        CountdownSampleActivity sample = start();
        File[] files = sample.getExternalCacheDir().listFiles();
        // Twelve files, all the sample videos, each the full clip length, so no download is
        // partial.
        assertEquals(12, files.length);
        for (File file : files) assertEquals(CLIP, file.length());

        TextView title = sample.findViewById(R.id.text);
        ShadowVideoView card = shadowOf((android.widget.VideoView) sample.findViewById(R.id.card_vid));
        ShadowVideoView countdown = shadowOf((android.widget.VideoView) sample.findViewById(R.id.cd_vid));
        // Before any playback the title is built from the nth-day string with 11; after one
        // countdown and card it shows 10.
        assertEquals(sample.getString(R.string.cd_sample_text_nth, 11), title.getText().toString());
        assertEquals(new File(sample.getExternalCacheDir(), CARD + ".mp4").getPath(), card.getVideoPath());
        // Kept to prove later that the next day loads a different countdown video.
        String firstDay = countdown.getVideoPath();

        // both players prepared: the title shows, fades, and the countdown video plays
        card.getOnPreparedListener().onPrepared(new MediaPlayer());
        // With both players reported ready, the spinner is gone.
        countdown.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(View.GONE, sample.findViewById(R.id.progress).getVisibility());
        // 2500 ms of main-looper time covers the title showing and fading; only then does the
        // countdown play, and the card is still not started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(ShadowVideoView.START, countdown.getCurrentVideoState());
        assertFalse(card.getCurrentVideoState() == ShadowVideoView.START);

        // the countdown ends and fades out: the card plays
        countdown.getOnCompletionListener().onCompletion(null);
        // 500 ms for the countdown's fade-out before the card starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(ShadowVideoView.START, card.getCurrentVideoState());

        // the card ends: the title fades back in for the next day and its pair is loaded
        card.getOnCompletionListener().onCompletion(null);
        // After the card ends, 500 ms lets the title fade back in with the next day's text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(sample.getString(R.string.cd_sample_text_nth, 10), title.getText().toString());
        // currentIndex moves from 0 to 1 for the second day.
        assertEquals(1, sample.currentIndex);
        assertFalse(firstDay.equals(countdown.getVideoPath()));
    }

    @Test
    public void aVideoTheServerLacksKeepsTheSpinnerWhileTheRestDownload() throws Exception {
        // kept receives every media entry except the card's, in order.
        JSONArray media = StubServer.state().getJSONArray("media"), kept = new JSONArray();
        for (int i = 0; i < media.length(); i++) {
            JSONObject item = media.getJSONObject(i);
            if (!CARD.equals(item.getString("mintUid"))) kept.put(item);
        }
        // Replaces the server's whole media list, so only the card is missing.
        StubServer.put("media", kept.toString());
        controller = Robolectric.buildActivity(CountdownSampleActivity.class).setup();
        CountdownSampleActivity sample = controller.get();
        // Eleven files is every video except the card.
        awaitMain(() -> sample.getExternalCacheDir().listFiles().length == 11);
        // The count is taken once the other downloads are done, so later requests come from
        // retries.
        int requests = StubServer.requestCount();
        // More than requests + 1 means at least two more requests, so the activity keeps asking
        // rather than trying once.
        awaitMain(() -> StubServer.requestCount() > requests + 1);   // the missing card is asked for again

        assertFalse(new File(sample.getExternalCacheDir(), CARD + ".mp4").exists());
        // No video path is set while a file is missing.
        assertFalse(sample.vidPathSet);
        assertEquals(View.VISIBLE, sample.findViewById(R.id.progress).getVisibility());
    }

    private CountdownSampleActivity start() {
        controller = Robolectric.buildActivity(CountdownSampleActivity.class).setup();
        CountdownSampleActivity sample = controller.get();
        // The spinner shows right after setup, before any download ends.
        assertEquals(View.VISIBLE, sample.findViewById(R.id.progress).getVisibility());
        // Waits for both conditions, because the files can all be present before the paths are
        // set.
        awaitMain(() -> sample.getExternalCacheDir().listFiles().length == 12 && sample.vidPathSet);
        return sample;
    }
}
