/*
 * Robolectric tests of ReminderService against StubServer. setUp seeds user rs1, starts the
 * service with a FirebaseUser and an id token as extras, and replaces its listener with one that
 * records "sent" or "failed" plus the event's owner uid. Each test enqueues one InviteEvent.
 * awaitReport then idles the main looper and sleeps until a report arrives, expects exactly that
 * report, and checks that the service stopped itself. The server state and the local Reminder and
 * RemContacts tables are checked after that.
 */
package com.garderia.invitekaro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;

import com.garderia.invitekaro.database.DatabaseHelper;
import com.garderia.invitekaro.model.InviteEvent;
import com.google.firebase.auth.FirebaseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.server.StubServer;

/** The reminder sync rules: a reminder the server knows gets its contacts updated; a refused sync is reported. */
@RunWith(RobolectricTestRunner.class)
public class ReminderServiceTest {

    /**
     * phoneNo and countryCode are JSON numbers, and the server later holds phoneNo as the string
     * "9876543210".
     */
    private static final String CONTACT = "{\"firstName\":\"Ravi\",\"phoneNo\":9876543210,\"countryCode\":91}";
    /**
     * Synchronized because the listener may run on another thread while the test thread polls the
     * list.
     */
    private final List<String> reports = Collections.synchronizedList(new ArrayList<>());
    private ReminderService service;

    @Before
    public void setUp() {
        StubServer.start();
        // rs1 must exist on the server for PUT users/rs1/contacts to succeed.
        StubServer.put("users", "{\"rs1\":{\"userId\":\"rs1\"}}");
        Intent start = new Intent().putExtra("fbu", new FirebaseUser("rs1", "Asha", "asha@rs.example"))
                .putExtra("ut", "local-id-token-rs1");
        service = Robolectric.buildService(ReminderService.class, start).create().startCommand(0, 1).get();
        service.listener = new ReminderService.ReminderListener() {
            // The tests expect getOwnerUid to give the event's mintUid, as in "sent T1".
            @Override public void onReminderSent(InviteEvent event, int unsynced) { reports.add("sent " + event.getOwnerUid()); }
            @Override public void onReminderFailed(InviteEvent event, String message, int unsynced) { reports.add("failed " + event.getOwnerUid()); }
        };
    }

    @After
    public void tearDown() {
        StubServer.reset();
    }

    @Test
    public void knownReminderGetsItsContactsUpdated() throws Exception {
        // The server already holds reminder rem7 for rs1 with no contacts.
        StubServer.put("reminders", "[{\"id\":\"rem7\",\"userId\":\"rs1\",\"mintUid\":\"T1\",\"contacts\":[]}]");
        // The event's id rem7 matches that reminder, so the sync updates it instead of creating
        // another.
        service.enqueue(new InviteEvent(new JSONObject("{\"id\":\"rem7\",\"mintUid\":\"T1\",\"eventDate\":\"2031-01-02T03:04:00.000+0000\","
                + "\"preference\":{\"message\":\"\",\"schedule\":3},\"contacts\":[" + CONTACT + "]}")));
        awaitReport("sent T1");
        JSONObject state = StubServer.state();
        JSONArray reminders = state.getJSONArray("reminders");
        // Still one reminder, now holding the contact.
        assertEquals(1, reminders.length());   // updated, not created anew
        assertEquals("Ravi", reminders.getJSONObject(0).getJSONArray("contacts").getJSONObject(0).getString("firstName"));
        // The contact is also stored under the user's own contacts.
        assertEquals("9876543210", state.getJSONObject("users").getJSONObject("rs1")
                .getJSONArray("contacts").getJSONObject(0).getString("phoneNo"));
    }

    @Test
    public void refusedContactsUpdateSendsNoReminderButKeepsItLocally() throws Exception {
        // Replaces the user seeded in setUp.
        StubServer.put("users", "{}");   // the server does not know the user: PUT users/rs1/contacts answers 404
        // An empty id marks a reminder the server has never seen.
        service.enqueue(new InviteEvent(new JSONObject("{\"id\":\"\",\"mintUid\":\"T2\",\"eventDate\":\"\","   // a new one
                + "\"preference\":{\"message\":\"\",\"schedule\":1},\"contacts\":[" + CONTACT + "]}")));
        awaitReport("failed T2");
        // Because the contacts update failed, no reminder is created on the server.
        assertEquals(0, StubServer.state().getJSONArray("reminders").length());
        // The reminder joined to its contact by remId is stored locally once, matched on mintUid
        // T2 and the contact's number.
        assertEquals(1, DatabaseUtils.longForQuery(DatabaseHelper.getInstance(RuntimeEnvironment.getApplication())
                .getReadableDatabase(), "SELECT COUNT(*) FROM Reminder r JOIN RemContacts c ON c.remId = r._id"
                + " WHERE r.mintUid = ? AND c.phNum = ?", new String[]{"T2", "9876543210"}));
    }

    /** The sync runs on the service's thread, the main thread and OkHttp's threads in turn. */
    private void awaitReport(String expected) throws InterruptedException {
        // At most 200 rounds of 25 ms, about five seconds, stopping as soon as any report arrives.
        for (int i = 0; i < 200 && reports.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Exactly one report, so a "sent" and a "failed" for the same event would fail here.
        assertEquals(Collections.singletonList(expected), reports);
        // The service calls stopSelf once its queue is handled.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
