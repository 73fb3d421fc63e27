package com.garderia.invitekaro.view;

import static com.garderia.invitekaro.Cards.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.garderia.invitekaro.Cards;
import com.garderia.invitekaro.FileStorage;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.database.DatabaseHelper;
import com.garderia.invitekaro.model.ContactDetails;
import com.garderia.invitekaro.service.FFmpegHost;
import com.garderia.invitekaro.service.VideoFiles;
import com.garderia.invitekaro.view.sheets.GifPopupSheet;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** J28/J11: the design preview lays out the card, edits its texts and layers, exports it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DesignPreviewActivity2Test {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private File frames;

    @Before
    public void setUp() throws Exception {
        Cards.open("wed-chr-1");
        frames = new FileStorage(app).getTempFile("wed-chr-1_f1_petals");
    }

    private DesignPreviewActivity2 open() throws Exception {
        return open(new Intent());
    }

    private DesignPreviewActivity2 open(Intent intent) throws Exception {
        DesignPreviewActivity2 activity = Robolectric.buildActivity(DesignPreviewActivity2.class, intent).setup().get();
        await(() -> new File(frames, "003.png").exists() && frameView(activity) != null);
        return activity;
    }

    /** The card's frame animation: the one view playing frames. */
    private static ImageView frameView(DesignPreviewActivity2 activity) {
        ViewGroup card = activity.findViewById(R.id.card);
        for (int i = 0; i < card.getChildCount(); i++) {
            View child = card.getChildAt(i);
            if (child instanceof ImageView && ((ImageView) child).getDrawable() instanceof AnimationDrawable)
                return (ImageView) child;
        }
        return null;
    }

    @Test
    public void editingATextChangesTheCard() throws Exception {
        DesignPreviewActivity2 activity = open();
        TextView bride = activity.findViewById(activity.textViewIds.get("bname"));
        bride.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_editor).getVisibility());
        ((EditText) activity.findViewById(R.id.edit)).setText("Grace Kelly");
        activity.findViewById(R.id.et_bold).performClick();
        assertEquals("Grace Kelly", bride.getText().toString());
        JSONObject item = CardActivity.getTextItem("bname");
        assertEquals("Grace Kelly", item.getString("text"));
        assertEquals(Typeface.BOLD, item.getInt("style"));
        assertEquals("Grace", item.getString("text_original"));

        activity.findViewById(R.id.btn_add).performClick();
        ((EditText) activity.findViewById(R.id.edit)).setText("RSVP by 1 Feb");
        JSONObject added = CardActivity.getTextItem("cid0");
        assertEquals("RSVP by 1 Feb", added.getString("text"));
        assertEquals("the new text is part of the card", added,
                CardActivity.getCardData().getJSONArray("csec").getJSONObject(0).getJSONArray("tid").get(7));
        activity.findViewById(R.id.btn_done).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.text_editor).getVisibility());

        // the venue is a form field: its sheet's "change" opens the venue page of the form
        activity.findViewById(activity.textViewIds.get("vname")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("add_dialog_fragment");
        sheet.getView().findViewById(R.id.txt_change).performClick();
        Intent venue = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FormActivity.class.getName(), venue.getComponent().getClassName());
        assertTrue(venue.getBooleanExtra("edit_venue", false));
        assertEquals("vname", venue.getStringExtra("id"));
    }

    @Test
    public void theLayerEditorTurnsResizesAndDeletesAnAnimation() throws Exception {
        DesignPreviewActivity2 activity = open();
        frameView(activity).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layer_editor).getVisibility());
        ((SeekBar) activity.findViewById(R.id.rotation_bar)).setProgress(30);
        JSONObject frame = CardActivity.getFrameItem("f1");
        assertEquals(30, frame.getInt("angle"));
        assertEquals(30f, frameView(activity).getRotation(), 0f);
        double width = frame.getDouble("relw");
        activity.findViewById(R.id.dimen_substract).performClick();
        assertTrue(frame.getDouble("relw") < width);

        activity.findViewById(R.id.btn_delete).performClick();
        assertNull(CardActivity.getFrameItem("f1"));
        assertNull(frameView(activity));
    }

    @Test
    public void savingMakesTheVideoWithMusicAndTheGif() throws Exception {
        FFmpegHost ffmpeg = new FFmpegHost();
        // a bought card: its options are the export sheet, with the GIF choice and save
        DesignPreviewActivity2 activity = open(new Intent().putExtra("purchase", true));
        File music = new File(tmp.getRoot(), "tune.m4a");
        exec("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=6", music.getPath());
        activity.onBgmApplied(music, 80, 1, 5);

        activity.findViewById(R.id.menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GifPopupSheet sheet = (GifPopupSheet) activity.getSupportFragmentManager().findFragmentByTag(GifPopupSheet.class.getName());
        sheet.getView().findViewById(R.id.radio_gif).performClick();
        sheet.getView().findViewById(R.id.save).performClick();
        ffmpeg.runNextJob(() -> DatabaseHelper.getInstance(app).getCardFiles("wed-chr-1")[0] != null);
        File[] files = DatabaseHelper.getInstance(app).getCardFiles("wed-chr-1");
        String[] video = VideoFiles.probe(files[0]);
        assertEquals("540x960", video[0]);
        assertEquals(4.0, Double.parseDouble(video[1]), 0.3);
        assertTrue(exec("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0",
                files[0].getPath()).contains("audio"));
        assertTrue(files[1].length() > 0);
        assertTrue(new String(java.nio.file.Files.readAllBytes(files[1].toPath()), 0, 6, StandardCharsets.US_ASCII).startsWith("GIF8"));
    }

    @Test
    public void theSheetsChoicesChangeTheCard() throws Exception {
        DesignPreviewActivity2 activity = open();
        JSONObject effect = Cards.template("fx-sparkle-1");
        activity.onFavouriteSelected(effect);
        assertEquals(1, CardActivity.getEffectAnims().size());
        assertEquals(effect.getString("mintUid"), CardActivity.getCardData().getJSONObject("effect").getString("mintUid"));

        activity.onTemplateSelected(Cards.template("st-hearts-1"));
        String sticker = CardActivity.getFrameIdsByLid(3).get(0);
        assertTrue(CardActivity.getFrameItem(sticker).getString("zipUrl").endsWith("/st-hearts-1z/zip"));
        File stickerFrames = new FileStorage(app).getTempFile("wed-chr-1_" + sticker + "_st-hearts-1");
        await(() -> new File(stickerFrames, "001.png").exists());

        activity.getUserData().put("mobile", "9876543210");   // what the phone check leaves there
        ContactDetails guest = new ContactDetails();
        guest.setEmail("Meera");
        guest.setPhone("9123456780");
        activity.onGuestsUpdated(Collections.singletonList(guest));
        JSONObject rsvp = CardActivity.getCardJson().getJSONObject("rsvp");
        assertEquals("9876543210", rsvp.getString("host"));
        assertEquals("Meera", rsvp.getJSONArray("guests").getJSONObject(0).getString("name"));
        assertNotNull(rsvp.getJSONArray("guests").getJSONObject(0).getString("phone"));
    }

    private static String exec(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, p.waitFor());
        return out;
    }
}
