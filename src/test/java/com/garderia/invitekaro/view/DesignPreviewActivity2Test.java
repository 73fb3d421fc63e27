/*
 * Robolectric tests, with native graphics on a 360x640 dp xxhdpi screen, of DesignPreviewActivity2
 * showing card wed-chr-1. Each test builds the activity through open(), which waits until the
 * card's frame animation has its third frame on disk and is on the card. The tests then drive
 * views and sheets and check the JSON that CardActivity holds for the card. Sheets are reached
 * through the menu and found by sheet() under their class name after the main looper is idled.
 * Export tests run real ffmpeg and ffprobe through exec() and read their results from
 * DatabaseHelper and the started services, while server data comes from StubServer.
 */
package com.garderia.invitekaro.view;

import static com.garderia.invitekaro.Cards.await;
import static com.garderia.invitekaro.Cards.awaitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.garderia.invitekaro.Cards;
import com.garderia.invitekaro.FileStorage;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.TemplateLoader;
import com.garderia.invitekaro.database.DatabaseHelper;
import com.garderia.invitekaro.service.FFmpegHost;
import com.garderia.invitekaro.service.VideoFiles;
import com.garderia.invitekaro.view.sheets.EffectsSheet;
import com.garderia.invitekaro.view.sheets.GifPopupSheet;
import com.garderia.invitekaro.view.sheets.MusicSheetFragment;
import com.garderia.invitekaro.view.sheets.NumberVerificationSheet;
import com.garderia.invitekaro.view.sheets.PreviewOptionsSheet;
import com.garderia.invitekaro.view.sheets.ReminderOptionsSheet;
import com.google.firebase.auth.FirebaseAuth;
import com.msg91.sendotpandroid.library.c_2;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import pl.droidsonroids.gif.GifDrawable;

import stubs.server.StubServer;

/** The design preview lays out the card, edits its texts and layers, exports it; its sheets. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DesignPreviewActivity2Test {
    /**
     * A folder made fresh for each test and removed after it; it holds the generated tones and the
     * copied clip.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private File frames;
    /**
     * Kept so a test can drive the activity's lifecycle after open(), as the phone check does from
     * pause through resume; each open() replaces it.
     */
    private ActivityController<DesignPreviewActivity2> controller;

    @Before
    public void setUp() throws Exception {
        Cards.open("wed-chr-1");
        // The temp folder named from the card, the frame id f1 and petals, where the animation's
        // PNG frames appear; open() waits on it.
        frames = new FileStorage(app).getTempFile("wed-chr-1_f1_petals");
    }

    private DesignPreviewActivity2 open() throws Exception {
        return open(new Intent());
    }

    private DesignPreviewActivity2 open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(DesignPreviewActivity2.class, intent).setup();
        DesignPreviewActivity2 activity = controller.get();
        // Waiting for frame 003 and for the AnimationDrawable view means each test starts with the
        // animation in place, so frameView() stays non-null until a test deletes the frame.
        await(() -> new File(frames, "003.png").exists() && frameView(activity) != null);
        return activity;
    }

    /** The card's frame animation: the one view playing frames. */
    private static ImageView frameView(DesignPreviewActivity2 activity) {
        // Only the card's direct children are scanned, and the first ImageView playing an
        // AnimationDrawable is returned. The null result is how the delete test sees that the view
        // is gone.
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
        // textViewIds maps the card's text item ids, such as bname, to the ids of the views
        // showing them.
        TextView bride = activity.findViewById(activity.textViewIds.get("bname"));
        bride.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_editor).getVisibility());
        ((EditText) activity.findViewById(R.id.edit)).setText("Grace Kelly");
        activity.findViewById(R.id.et_bold).performClick();
        assertEquals("Grace Kelly", bride.getText().toString());
        // The edit is checked in the JSON item too: text and style change, while text_original
        // keeps the template's word.
        JSONObject item = CardActivity.getTextItem("bname");
        assertEquals("Grace Kelly", item.getString("text"));
        assertEquals(Typeface.BOLD, item.getInt("style"));
        assertEquals("Grace", item.getString("text_original"));
        // An almost clear colour keeps its alpha, and the text can still be picked again.
        activity.findViewById(R.id.btn_color).performClick();
        ((SeekBar) activity.findViewById(R.id.transparency_seekbar)).setProgress(0xf5);
        bride.performClick();
        // A transparency of 0xf5, or 245, leaves an alpha of 255 - 245 = 10, which is 0x0a.
        assertEquals(0x0a, Color.alpha(bride.getCurrentTextColor()));

        // Adding a text opens the editor on a new item with id cid0, and the typed text goes
        // straight into it.
        activity.findViewById(R.id.btn_add).performClick();
        ((EditText) activity.findViewById(R.id.edit)).setText("RSVP by 1 Feb");
        JSONObject added = CardActivity.getTextItem("cid0");
        assertEquals("RSVP by 1 Feb", added.getString("text"));
        // The new item is appended at index 7 of the first section's tid array, after the seven
        // texts at 0 to 6.
        assertEquals("the new text is part of the card", added,
                CardActivity.getCardData().getJSONArray("csec").getJSONObject(0).getJSONArray("tid").get(7));
        activity.findViewById(R.id.btn_done).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.text_editor).getVisibility());

        // the venue is a form field: its sheet's "change" opens the venue page of the form
        activity.findViewById(activity.textViewIds.get("vname")).performClick();
        // The sheet is shown through a fragment transaction, which commits only when the main
        // looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        // This sheet is added under its own tag rather than its class name, so sheet() would not
        // find it.
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("add_dialog_fragment");
        sheet.getView().findViewById(R.id.txt_change).performClick();
        // Robolectric records the started activity instead of launching it, so its intent can be
        // checked.
        Intent venue = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FormActivity.class.getName(), venue.getComponent().getClassName());
        assertTrue(venue.getBooleanExtra("edit_venue", false));
        assertEquals("vname", venue.getStringExtra("id"));
    }

    @Test
    public void theLayerEditorTurnsResizesAndDeletesAnAnimation() throws Exception {
        DesignPreviewActivity2 activity = open();
        JSONObject frame = CardActivity.getFrameItem("f1");
        // These values are read before the editor opens, to compare against after opening and
        // after shrinking.
        double width = frame.getDouble("relw"), height = frame.getDouble("relh");
        frameView(activity).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layer_editor).getVisibility());
        // Opening the editor leaves the animation's size as it was.
        assertEquals(width, frame.getDouble("relw"), 0);
        assertEquals(height, frame.getDouble("relh"), 0);
        ((SeekBar) activity.findViewById(R.id.rotation_bar)).setProgress(30);
        // A rotation progress of 30 becomes an angle of 30 in the JSON and 30 degrees on the view.
        assertEquals(30, frame.getInt("angle"));
        assertEquals(30f, frameView(activity).getRotation(), 0f);
        activity.findViewById(R.id.dimen_substract).performClick();
        assertTrue(frame.getDouble("relw") < width);

        activity.findViewById(R.id.btn_delete).performClick();
        assertNull(CardActivity.getFrameItem("f1"));
        // Deleting removes both the item from the card data and its view from the card.
        assertNull(frameView(activity));
    }

    @Test
    public void savingMakesTheVideoWithMusicAndTheGif() throws Exception {
        FFmpegHost ffmpeg = new FFmpegHost();
        // a bought card: its options are the export sheet, with the GIF choice and save
        DesignPreviewActivity2 activity = open(new Intent().putExtra("purchase", true));
        File music = new File(tmp.getRoot(), "tune.m4a");
        // ffmpeg's lavfi input makes a 6 s, 440 Hz sine tone and writes it as an m4a.
        exec("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=6", music.getPath());
        // The tone is applied directly through onBgmApplied, without going through the music
        // sheet.
        activity.onBgmApplied(music, 80, 1000, 5000);

        activity.findViewById(R.id.menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Here GifPopupSheet is the export sheet, and choosing the GIF radio before save makes a
        // GIF besides the video.
        GifPopupSheet sheet = (GifPopupSheet) activity.getSupportFragmentManager().findFragmentByTag(GifPopupSheet.class.getName());
        sheet.getView().findViewById(R.id.radio_gif).performClick();
        sheet.getView().findViewById(R.id.save).performClick();
        // The lambda passed to runNextJob checks that the database holds a first file, the video,
        // for the card.
        ffmpeg.runNextJob(() -> DatabaseHelper.getInstance(app).getCardFiles("wed-chr-1")[0] != null);
        File[] files = DatabaseHelper.getInstance(app).getCardFiles("wed-chr-1");
        // VideoFiles.probe gives the size as its first entry and the duration in seconds as its
        // second.
        String[] video = VideoFiles.probe(files[0]);
        assertEquals("540x960", video[0]);
        // The export lasts about 4 s, within 0.3 s, even though the tone lasts 6 s.
        assertEquals(4.0, Double.parseDouble(video[1]), 0.3);
        // ffprobe prints one codec_type per stream, so an audio line means the tone was mixed in.
        assertTrue(exec("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0",
                files[0].getPath()).contains("audio"));
        assertTrue(files[1].length() > 0);
        // The second file starts with the GIF signature, GIF87a or GIF89a, whose shared start is
        // GIF8.
        assertTrue(new String(java.nio.file.Files.readAllBytes(files[1].toPath()), 0, 6, StandardCharsets.US_ASCII).startsWith("GIF8"));
    }

    @Test
    public void theEffectsAndStickersSheetsListTheServersItemsAndPutTheChosenOneOnTheCard() throws Exception {
        DesignPreviewActivity2 activity = open();
        // The effects option of the options sheet, taken once its list shows more than the empty
        // choice.
        RecyclerView rows = effectRows(activity, R.id.effects);
        ViewPager groups = sheet(activity, EffectsSheet.class).requireView().findViewById(R.id.viewpager);
        assertEquals("sparkle", groups.getAdapter().getPageTitle(0));   // the stand-in's one group
        assertEquals(2, rows.getAdapter().getItemCount());   // the empty choice and fx-sparkle-1
        // Child 1 is the first real effect, after the empty choice at 0.
        View sparkle = rows.getChildAt(1);
        assertEquals("Sparkle", ((TextView) sparkle.findViewById(R.id.title)).getText().toString());
        ImageView preview = sparkle.findViewById(R.id.image);   // the effect's GIF, fetched and playing
        // The preview counts as loaded only when its drawable is a GifDrawable that is not a
        // TemplateLoader.GifTaskDrawable.
        await(() -> preview.getDrawable() instanceof GifDrawable && !(preview.getDrawable() instanceof TemplateLoader.GifTaskDrawable));
        sparkle.findViewById(R.id.text).performClick();
        // Clicking an effect's text puts one effect animation on the card and records its uid in
        // the card's effect object.
        assertEquals(1, CardActivity.getEffectAnims().size());
        assertEquals("fx-sparkle-1", CardActivity.getCardData().getJSONObject("effect").getString("mintUid"));
        // Both options open an EffectsSheet, so this one is cancelled before the stickers option
        // opens its own.
        sheet(activity, EffectsSheet.class).getDialog().cancel();

        rows = effectRows(activity, R.id.stickers);
        View hearts = rows.getChildAt(1);
        assertEquals("Hearts", ((TextView) hearts.findViewById(R.id.title)).getText().toString());
        hearts.findViewById(R.id.text).performClick();
        // The sticker becomes a frame item with lid 3, and its generated id is the first in that
        // list.
        String sticker = CardActivity.getFrameIdsByLid(3).get(0);
        assertTrue(CardActivity.getFrameItem(sticker).getString("zipUrl").endsWith("/st-hearts-1z/zip"));
        // Its frames go to a temp folder named from the card id, the sticker's frame id and the
        // sticker uid, like the petals folder of setUp.
        File stickerFrames = new FileStorage(app).getTempFile("wed-chr-1_" + sticker + "_st-hearts-1");
        await(() -> new File(stickerFrames, "001.png").exists());
    }

    @Test
    public void theMusicSheetSetsTheTrackVolumeAndTheMusicOfTheExport() throws Exception {
        // tune is the file to pick. bgm is the temp copy the screen plays and exports from,
        // checked against tune's length.
        File tune = new File(tmp.getRoot(), "tune.mp3"), bgm = new FileStorage(app).getTempFile("bgm_audio.mp3");
        File clip = new File(tmp.getRoot(), "clip.mp4");
        // The path is relative to the working directory of the test run.
        java.nio.file.Files.copy(new File("stubs/server/clip.mp4").toPath(), clip.toPath());
        exec("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=6", tune.getPath());
        // Robolectric's media shadows don't decode files, so the player and the metadata retriever
        // are both told their sources last 6000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 0));
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(bgm)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "6000");
        CardActivity.getMidItem("m1").put("vurl", clip.getPath());   // the card's picture slot holds a video
        new FFmpegHost();
        DesignPreviewActivity2 activity = open(new Intent().putExtra("purchase", true));
        MusicSheetFragment sheet = musicSheet(activity);
        List<SeekBar> tracks = trackBars(sheet);
        assertEquals(1, tracks.size());   // the card's one video
        // The video track is set to 70 and the music to 30. Both are checked again when the sheet
        // reopens and in the export's weights.
        tracks.get(0).setProgress(70);
        ((SeekBar) sheet.requireView().findViewById(R.id.bgvol)).setProgress(30);
        sheet.requireView().findViewById(R.id.gallery).performClick();
        // The gallery button starts a picker for any audio type, and receiveResult hands back the
        // tune's file uri as if it had been picked.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("audio/*", pick.getType());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(tune)));
        // The picked file is copied into bgm whole, so the two lengths match.
        assertEquals(tune.length(), bgm.length());
        sheet.requireView().findViewById(R.id.done).performClick();

        // opened again, the sheet shows what the host holds, and lays the tune out for the card's 4 s
        sheet = musicSheet(activity);
        assertEquals(30, ((SeekBar) sheet.requireView().findViewById(R.id.bgvol)).getProgress());
        assertEquals(70, trackBars(sheet).get(0).getProgress());
        VideoClipperView clipper = sheet.requireView().findViewById(R.id.bg_music_crop);
        // The clipper's end time is set asynchronously, so the test waits for it before pressing
        // done.
        await(() -> clipper.getEndTime() > 0);
        sheet.requireView().findViewById(R.id.done).performClick();
        activity.findViewById(R.id.menu).performClick();
        sheet(activity, GifPopupSheet.class).requireView().findViewById(R.id.save).performClick();
        Intent job;
        // Started services are read in order, and those without extras are skipped until the
        // export job with its ffCmd arguments.
        do job = shadowOf(app).getNextStartedService(); while (job.getExtras() == null);   // after the binds
        // The ffmpeg arguments are joined with spaces so they can be matched as one text.
        String command = String.join(" ", job.getStringArrayExtra("ffCmd"));
        // The music input is the bgm copy, not the picked file itself.
        assertTrue(command.contains("-i " + bgm.getPath()));
        // The regex accepts an end of 4.0, or 3.99 followed by one digit, which allows a float end
        // just under 4 s.
        assertTrue(command, command.matches(".*atrim=0\\.0:(3\\.99\\d|4\\.0)\\[.*"));   // the clip's first 4 s
        assertTrue(command.contains("weights='0.7 0.3'"));   // the video's sound at 70, the music at 30
    }

    @Test
    public void thePhoneCheckRefusesAnInvalidNumberAndAWrongCodeAndPassesTheRightOne() throws Exception {
        // A local user is signed in so the check has a uid to look up.
        FirebaseAuth.getInstance().signInLocalUser("Asha", "asha@example.com");
        String uid = FirebaseAuth.getInstance().g().u1();
        // the number on the user's record at the server, as the checkout keeps it
        StubServer.put("users", new JSONObject().put(uid, new JSONObject().put("userId", uid).put("mobile", "12345")).toString());
        DesignPreviewActivity2 activity = open(new Intent().putExtra("purchase", true));
        NumberVerificationSheet sheet = phoneCheck(activity);
        assertEquals(app.getString(R.string.invalid_phone_number, "IN"), ShadowToast.getTextOfLatestToast());
        assertNull(c_2.sentCode("+9112345"));
        // The number put right, verify sends the code.
        ((EditText) sheet.requireView().findViewById(R.id.phone_number)).setText("9123456780");
        sheet.requireView().findViewById(R.id.verify).performClick();
        // The typed 10-digit number is used with +91, as +919123456780.
        assertNotNull(c_2.sentCode("+919123456780"));
        sheet.getDialog().cancel();

        // With a valid stored mobile, a new activity reads it, and a code is expected to have been
        // sent on opening, without pressing verify.
        StubServer.put("users", new JSONObject().put(uid, new JSONObject().put("userId", uid).put("mobile", "9876543210")).toString());
        activity = open(new Intent().putExtra("purchase", true));
        sheet = phoneCheck(activity);
        String code = c_2.sentCode("+919876543210");
        assertNotNull(code);
        // Leaving for the SMS app and coming back keeps the code that was sent.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(code, c_2.sentCode("+919876543210"));
        EditText otp = sheet.requireView().findViewById(R.id.otp);
        // The wrong code is made sure to differ from the sent one by using 1111 when the sent code
        // is 0000.
        otp.setText(code.equals("0000") ? "1111" : "0000");
        sheet.requireView().findViewById(R.id.verify).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.verification_failed), ShadowToast.getTextOfLatestToast());
        // After a failed check the code field stays enabled for another try, and no guest list is
        // shown.
        assertTrue(otp.isEnabled());
        assertNull(sheet(activity, RsvpDialogFragment.class));

        otp.setText(code);
        sheet.requireView().findViewById(R.id.verify).performClick();
        // the host, told the number is checked, shows the guest list; the sheet closes
        assertNotNull(sheet(activity, RsvpDialogFragment.class));
        assertNull(sheet(activity, NumberVerificationSheet.class));
    }

    @Test
    public void theGuestListAddsRowsAndHandsTheGuestsToTheCard() throws Exception {
        DesignPreviewActivity2 activity = open();
        activity.getUserData().put("mobile", "9876543210");   // what the phone check leaves there
        activity.onNumberVerified();
        RsvpDialogFragment dialog = sheet(activity, RsvpDialogFragment.class);
        ViewGroup rows = dialog.requireView().findViewById(R.id.parent);
        // The first row's name and phone fields are the inputs, and added guests are appended at
        // the end of the same parent.
        EditText name = rows.findViewById(R.id.edit_name), phone = rows.findViewById(R.id.edit_phone_number);
        int views = rows.getChildCount();
        rows.findViewById(R.id.add).performClick();   // nothing typed: no row
        assertEquals(views, rows.getChildCount());
        name.setText("Meera");
        phone.setText("9123456780");
        rows.findViewById(R.id.add).performClick();
        // Each added guest adds two text views, name then phone, starting at the old end of the
        // parent.
        assertEquals(views + 2, rows.getChildCount());
        assertEquals("Meera", ((TextView) rows.getChildAt(views)).getText().toString());
        assertEquals("9123456780", ((TextView) rows.getChildAt(views + 1)).getText().toString());
        // The inputs are cleared after an add.
        assertEquals("", name.getText().toString());

        name.setText("Arjun");   // typed but not added: done takes it too
        rows.findViewById(R.id.done).performClick();
        // rsvp.host is the verified mobile from the user data. The guests keep their order: the
        // added one first, the pending one second.
        JSONObject rsvp = CardActivity.getCardJson().getJSONObject("rsvp");
        assertEquals("9876543210", rsvp.getString("host"));
        assertEquals(2, rsvp.getJSONArray("guests").length());
        assertEquals("9123456780", rsvp.getJSONArray("guests").getJSONObject(0).getString("phone"));
        assertEquals("Arjun", rsvp.getJSONArray("guests").getJSONObject(1).getString("name"));
        // Done also closes the dialog.
        assertNull(sheet(activity, RsvpDialogFragment.class));
    }

    /** The phone check, opened from the export sheet's reminder options as the RSVP choice. */
    private static NumberVerificationSheet phoneCheck(DesignPreviewActivity2 activity) {
        awaitMain(() -> activity.getUserData().has("mobile"));   // the user's record has come
        activity.findViewById(R.id.menu).performClick();
        sheet(activity, GifPopupSheet.class).requireView().findViewById(R.id.reminder).performClick();
        sheet(activity, ReminderOptionsSheet.class).requireView().findViewById(R.id.msg).performClick();
        return sheet(activity, NumberVerificationSheet.class);
    }

    private static MusicSheetFragment musicSheet(DesignPreviewActivity2 activity) {
        activity.findViewById(R.id.menu).performClick();
        sheet(activity, GifPopupSheet.class).requireView().findViewById(R.id.music).performClick();
        return sheet(activity, MusicSheetFragment.class);
    }

    /** The sheet's volume rows of the card's videos: its seek bars other than the music's. */
    private static List<SeekBar> trackBars(MusicSheetFragment sheet) {
        List<SeekBar> bars = new ArrayList<>();
        // Only the direct children of main_layout are scanned, and the music's own bar, bgvol, is
        // left out by its id.
        ViewGroup layout = sheet.requireView().findViewById(R.id.main_layout);
        for (int i = 0; i < layout.getChildCount(); i++)
            if (layout.getChildAt(i) instanceof SeekBar && layout.getChildAt(i).getId() != R.id.bgvol)
                bars.add((SeekBar) layout.getChildAt(i));
        return bars;
    }

    /** The effects or stickers sheet, opened from the options sheet, once its first page lists its rows. */
    private static RecyclerView effectRows(DesignPreviewActivity2 activity, int option) throws Exception {
        activity.findViewById(R.id.menu).performClick();
        sheet(activity, PreviewOptionsSheet.class).requireView().findViewById(option).performClick();
        EffectsSheet sheet = sheet(activity, EffectsSheet.class);
        // A one-slot array lets the lambda store the list it finds, since a lambda can only read
        // effectively final locals.
        RecyclerView[] rows = new RecyclerView[1];
        // More than one child means at least one item past the empty choice has been bound.
        await(() -> (rows[0] = sheet.requireView().findViewById(R.id.effects)) != null && rows[0].getChildCount() > 1);
        return rows[0];
    }

    /** The sheet of that type the host shows (under its class name), once shown. */
    private static <T extends Fragment> T sheet(DesignPreviewActivity2 activity, Class<T> type) {
        // Idling first commits pending fragment transactions. A missing fragment gives null, which
        // type.cast passes through, so tests can assert that a sheet is gone.
        shadowOf(Looper.getMainLooper()).idle();
        return type.cast(activity.getSupportFragmentManager().findFragmentByTag(type.getName()));
    }

    private static String exec(String... cmd) throws Exception {
        // stderr is merged into stdout and read to the end before waitFor, so a full pipe can't
        // stall the process. A non-zero exit fails the test with the output as its message.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, p.waitFor());
        return out;
    }
}
