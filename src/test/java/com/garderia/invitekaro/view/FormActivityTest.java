/*
 * Drives FormActivity on a 360x640dp xxhdpi screen against the card opened in setUp. Each form
 * page writes its fields into the card, read back through CardActivity's static getters, and moves
 * the ViewPager on. The helpers find the shown page's fragment by its pager tag, read the pager
 * index and search a view tree for a text. The tests cover the full walk through the pages to the
 * preview, name checks, the venue picker round trip with its permission prompt, and a camera photo
 * cut to the image slot. Each test builds its own activity.
 */
package com.garderia.invitekaro.view;

import static com.garderia.invitekaro.Cards.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.garderia.invitekaro.Cards;
import com.garderia.invitekaro.FileStorage;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.view.sheets.OptionDialogSheet;

import java.io.File;
import java.io.OutputStream;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The form pages fill the current card, the venue picker, the camera photo. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class FormActivityTest {

    @Before
    public void setUp() throws Exception {
        // Every test runs against this card: the bride and groom names, venue fields, form 2 and
        // media slot m1 asserted below belong to it.
        Cards.open("wed-chr-1");
    }

    private static View page(FormActivity activity) {
        // Idling first lets pending fragment transactions and page switches finish, so the lookup
        // below finds the page now shown.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so the
        // current item picks out the visible page's fragment.
        Fragment page = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + pager.getCurrentItem());
        return page.getView();
    }

    private static int pageIndex(FormActivity activity) {
        return ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem();
    }

    private static String text(String cid) {
        // Reads the "text" field of the card's text item with the given id.
        return CardActivity.getTextItem(cid).optString("text");
    }

    @Test
    public void pagesFillTheCardThenThePreviewOpensOnceTheAssetsAreIn() throws Exception {
        FormActivity activity = Robolectric.buildActivity(FormActivity.class).setup().get();

        View bride = page(activity);
        ((EditText) bride.findViewById(R.id.edit_name)).setText("Asha");
        // A valid name is stored under "bname" and the pager moves from index 0 to 1.
        bride.findViewById(R.id.proceed).performClick();
        assertEquals("Asha", text("bname"));
        assertEquals(1, pageIndex(activity));

        View groom = page(activity);
        assertEquals(View.VISIBLE, groom.findViewById(R.id.edit_fathers_name).getVisibility());
        ((EditText) groom.findViewById(R.id.edit_fathers_name)).setText("Peter");
        groom.findViewById(R.id.proceed).performClick();
        // The stored groom text joins the name already on the card, "s/o", and the typed father's
        // name.
        assertEquals("Daniel s/o Peter", text("gname"));

        View event = page(activity);
        ((EditText) event.findViewById(R.id.edit_venue_name)).setText("Town Hall");
        ((EditText) event.findViewById(R.id.address_first_line)).setText("1 Park Street");
        event.findViewById(R.id.proceed).performClick();
        assertEquals("Town Hall", text("vname"));
        // The typed first line is followed by the city and state the card already holds, joined
        // with ", ".
        assertEquals("1 Park Street, Bengaluru, Karnataka", text("vadd"));
        // The event line is filled even though nothing is typed for it on this page.
        assertEquals("14 FEB 2027 | 11:00 AM", text("einfo"));
        assertEquals(3, pageIndex(activity));

        // the frame pack download started after the first page; the last page waits for it
        File frames = new FileStorage(activity).getTempFile("wed-chr-1_f1_petals");
        // The frame pack arrives off the main thread; the wait needs both canPickMedia() and the
        // pack's first frame on disk.
        await(() -> activity.canPickMedia() && new File(frames, "001.png").exists());
        page(activity).findViewById(R.id.proceed).performClick();
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(DesignPreviewActivity2.class.getName(), preview.getComponent().getClassName());
        // The preview opens with purchase false, and the form finishes itself.
        assertFalse(preview.getBooleanExtra("purchase", true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anEmptyOrTooLongNameBlocksTheStep() throws Exception {
        FormActivity activity = Robolectric.buildActivity(FormActivity.class).setup().get();
        View bride = page(activity);
        EditText name = bride.findViewById(R.id.edit_name);
        name.setText("");
        bride.findViewById(R.id.proceed).performClick();
        // An empty name leaves the pager on page 0 and shows the error text somewhere in the
        // window, which is why the whole decor view is searched.
        assertEquals(0, pageIndex(activity));
        assertNotNull(findText(activity.getWindow().getDecorView(),
                activity.getString(R.string.resolve_error_before_proceeding)));

        name.setText(String.join("", Collections.nCopies(31, "a")));   // the card allows 30
        bride.findViewById(R.id.proceed).performClick();
        assertEquals(0, pageIndex(activity));
        name.setText("Asha");
        bride.findViewById(R.id.proceed).performClick();
        // Only a name within the limit moves the pager to page 1.
        assertEquals(1, pageIndex(activity));
    }

    @Test
    public void theVenuePickedFillsTheAddressAndTheMapLink() throws Exception {
        // the preview's text editor opens the venue page alone to change the venue
        Intent edit = new Intent().putExtra("edit_venue", true).putExtra("id", "vname");
        FormActivity activity = Robolectric.buildActivity(FormActivity.class, edit).setup().get();
        // With edit_venue set, the form opens directly on the venue page at index 2.
        assertEquals(2, pageIndex(activity));
        View event = page(activity);
        event.findViewById(R.id.venue_map).performClick();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;   // the system's dialog, granted
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // Request code 1 is passed back with a granted result; after this the venue button goes on
        // to start the place picker for a result.
        activity.onRequestPermissionsResult(1, asked, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(GooglePlacesActivity.class.getName(), pick.getComponent().getClassName());

        GooglePlacesActivity places = Robolectric.buildActivity(GooglePlacesActivity.class, pick).setup().get();
        ((EditText) places.findViewById(R.id.search)).setText("leela");
        RecyclerView list = places.findViewById(R.id.recycler_view);
        // Measuring and laying out makes the RecyclerView bind its rows; without it getChildAt(0)
        // has no row to click.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // The search "leela" leaves exactly one match.
        assertEquals(1, list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();
        assertTrue(places.isFinishing());
        ShadowActivity shadow = shadowOf(places);
        // Hands the picker's result code and intent back to the form, as the system would.
        shadowOf(activity).receiveResult(pick, shadow.getResultCode(), shadow.getResultIntent());

        assertEquals("The Leela Palace", ((TextView) event.findViewById(R.id.edit_venue_name)).getText().toString());
        // The picked place is split into a first line that ends in a comma and a second line of
        // city and state.
        assertEquals("23 Old Airport Road, Kodihalli,", ((TextView) event.findViewById(R.id.address_first_line)).getText().toString());
        assertEquals("Bengaluru, Karnataka", ((TextView) event.findViewById(R.id.address_second_line)).getText().toString());
        event.findViewById(R.id.proceed).performClick();
        assertEquals("The Leela Palace", text("vname"));
        // locUrl holds the full address form-encoded (spaces as '+', commas as %2C) plus the
        // place's coordinates and a zoom of 17.
        assertEquals("https://maps.google.com/?q=23+Old+Airport+Road%2C+Kodihalli%2C+Bengaluru%2C+Karnataka+560008"
                + "&ll=12.9606,77.6484&z=17", CardActivity.getForms()[2].getString("locUrl"));
        // In venue-edit mode, proceed returns RESULT_OK and finishes instead of moving to another
        // page.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPhotoFromTheCameraIsCutToTheSlotAndGoesIntoTheCard() throws Exception {
        FormActivity activity = Robolectric.buildActivity(FormActivity.class).setup().get();
        View bride = page(activity);
        // The image tap shows an OptionDialogSheet in the page fragment's child fragment manager;
        // idling lets it attach.
        bride.findViewById(R.id.image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment form = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
        OptionDialogSheet sheet = (OptionDialogSheet) form.getChildFragmentManager()
                .findFragmentByTag(OptionDialogSheet.class.getName());
        findText(sheet.getView(), activity.getString(R.string.cam_gallery)).performClick();
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), open.getComponent().getClassName());

        // the device's camera app writes a 400x300 photo where CameraActivity asked
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, open).setup().get();
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        // CameraActivity hands capture to the device's camera app and names the file to write in
        // EXTRA_OUTPUT.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = camera.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(camera.isFinishing());
        Intent photo = shadowOf(camera).getResultIntent();
        assertTrue(photo.getBooleanExtra("img", false));
        Bitmap saved = BitmapFactory.decodeFile(photo.getStringExtra("result"));
        // the slot is 0.4 x 0.225 of a 1080 x 1920 card: square, so the middle 300 x 300 stays
        assertEquals(300, saved.getWidth());
        // Worked through: 0.4 x 1080 = 432 and 0.225 x 1920 = 432, a 1:1 slot, so the largest
        // square that fits in 400 x 300 is 300 x 300.
        assertEquals(300, saved.getHeight());

        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, photo);
        bride.findViewById(R.id.proceed).performClick();
        assertEquals(photo.getStringExtra("result"), CardActivity.getMidItem("m1").getString("imurl"));
        // A photo fills slot m1's image url and leaves its video url empty.
        assertEquals("", CardActivity.getMidItem("m1").getString("vurl"));
    }

    private static View findText(View root, String text) {
        // Depth-first search that returns the first TextView whose whole text equals the given
        // string, or null when none matches.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
