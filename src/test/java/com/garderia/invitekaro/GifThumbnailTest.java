package com.garderia.invitekaro;

import static com.garderia.invitekaro.Cards.awaitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import pl.droidsonroids.gif.GifDrawable;
import stubs.server.StubServer;

/** GIF thumbnails (effects sheet, grids) through TemplateLoader.loadGif and android-gif-drawable. */
@RunWith(RobolectricTestRunner.class)
public class GifThumbnailTest {

    @Test
    public void loadGif_animatesThePlaceholderThenShowsTheServedGif() {
        StubServer.start();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TemplateLoader loader = new TemplateLoader(1 << 20, host);

        ImageView placeholder = new ImageView(host);
        loader.loadGif(placeholder, null);
        GifDrawable dots = (GifDrawable) placeholder.getDrawable();
        assertEquals(3, dots.getNumberOfFrames());
        int firstFrame = dots.getPixel(14, 32);
        awaitMain(() -> dots.getCurrentFrameIndex() == 1);
        assertNotEquals("the next frame is drawn", firstFrame, dots.getPixel(14, 32));

        ImageView thumbnail = new ImageView(host);
        loader.loadGif(thumbnail, "https://api.sample.example/mint/v1/media/fx-sparkle-1/gif");
        assertTrue(thumbnail.getDrawable() instanceof TemplateLoader.GifTaskDrawable);
        awaitMain(() -> !(thumbnail.getDrawable() instanceof TemplateLoader.GifTaskDrawable));
        GifDrawable served = (GifDrawable) thumbnail.getDrawable();
        assertEquals(270, served.getIntrinsicWidth());
        assertEquals(480, served.getIntrinsicHeight());
        assertNotEquals("decoded: the inner panel is darker", served.getPixel(2, 2), served.getPixel(135, 240));
    }
}
