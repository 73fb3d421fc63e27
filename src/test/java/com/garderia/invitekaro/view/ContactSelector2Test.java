/*
 * Robolectric tests of the ContactSelector2 screen. The screen reads the contacts installed
 * through DeviceContacts, turns their numbers into international form using the SIM's or locale's
 * country, filters them, and stores the picked ones on CardActivity's current template. Each test
 * begins in setUp, which fixes the SIM country, seeds three contacts, resets the templates and
 * runs open(). open() grants the contacts permission the screen asks for, waits for the rows to
 * load and lays the list out so view holders exist.
 */
package com.garderia.invitekaro.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import androidx.collection.SimpleArrayMap;
import androidx.recyclerview.widget.RecyclerView;

import com.garderia.invitekaro.DeviceContacts;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.model.InviteEvent;
import com.garderia.invitekaro.model.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Picking phone contacts for the current card template. */
@RunWith(RobolectricTestRunner.class)
public class ContactSelector2Test {

    private ContactSelector2 activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // The SIM country "in" is what turns the national number with its leading 0 into +91 in
        // the first test.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimCountryIso("in");
        DeviceContacts.install();
        // Of the three contacts, the five-digit number is expected to be dropped as invalid, which
        // leaves the list with two rows.
        DeviceContacts.add(7, "Ravi Kumar", "098765 43210");
        DeviceContacts.add(8, "Old Landline", "12345");
        DeviceContacts.add(9, "Meera Shah", "+1 650-253-0000");
        // CardActivity's templates are reset to a new InviteEvent, and the first test reads the
        // picked contacts back from it.
        CardActivity.setTemplates(new InviteEvent(), null);
        open();
    }

    private void open() throws Exception {
        activity = Robolectric.buildActivity(ContactSelector2.class).setup().get();
        list = activity.findViewById(R.id.contacts);
        // the first start asks the system; its grant comes back to the screen
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // The screen must have requested exactly READ_CONTACTS. The grant is then recorded in the
        // shadow application and replayed through onRequestPermissionsResult, as the system would
        // deliver it.
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, asked);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        // the contacts load on the screen's worker thread, then post to the main thread
        for (int i = 0; i < 200 && list.getAdapter().getItemCount() == 0; i++) {
            // Polls up to 200 times at 25 ms, about 5 s. Sleeping lets the worker finish, and
            // idling the main looper lets its posted result reach the adapter.
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A RecyclerView binds view holders only once it is measured and laid out, so without this
        // row() would find no holder. A size of 1080 by 1920 leaves room for every row.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
    }

    private TextView row(int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void pickedContactIsStoredOnTheCurrentTemplate() {
        // the invalid number is refused; the national one is read with the SIM's country
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Ravi Kumar", row(0, R.id.name).getText().toString());
        // The national 098765 43210 with SIM country in becomes +919876543210: the leading 0 is
        // dropped and +91 is prefixed.
        assertEquals("+919876543210", row(0, R.id.number).getText().toString());
        assertEquals("+16502530000", row(1, R.id.number).getText().toString());

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Clicking the row picks it, and buttonClick is the done action, called here with a null
        // view.
        activity.buttonClick(null);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        SimpleArrayMap<String, Phone> picked = CardActivity.getCurrentTemplate().getContacts();
        assertEquals(1, picked.size());
        // The picked map is keyed by the national number without its country code, which is kept
        // apart as 91.
        Phone phone = picked.get("9876543210");
        assertEquals("Ravi Kumar", phone.getLabel());
        assertEquals("91", phone.getCountryCode());
    }

    @Test
    @Config(qualifiers = "en-rIN")
    public void withoutASimTheNumbersAreReadWithTheLocalesCountry() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimCountryIso("");
        // The empty SIM country leaves the en-rIN locale's IN as the country. Denying the
        // permission again makes open() see and grant a fresh request.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);   // a first start again
        open();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("+919876543210", row(0, R.id.number).getText().toString());
    }

    @Test
    public void doneWithNothingPickedStaysOpen() {
        activity.buttonClick(null);
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.empty_contacts), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchMatchesANameWordOrThePartOfANumber() {
        // A lowercase query matches inside a word of a name, and an empty query brings both rows
        // back.
        filterTo("kum", 1);
        assertEquals("Ravi Kumar", row(0, R.id.name).getText().toString());
        filterTo("", 2);
        // 6502 lies inside +16502530000 and in no other listed number.
        filterTo("6502", 1);
        assertEquals("Meera Shah", row(0, R.id.name).getText().toString());
    }

    private void filterTo(String query, int count) {
        ((ContactSelector2.ContactAdapter) list.getAdapter()).getFilter().filter(query);
        // android.widget.Filter filters off the main thread and publishes on it, so this waits up
        // to 200 times 10 ms, 2 s, for the count. An interruption becomes a test failure, and the
        // relayout after it binds holders for the new rows.
        for (int i = 0; i < 200 && list.getAdapter().getItemCount() != count; i++) {
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
    }
}
