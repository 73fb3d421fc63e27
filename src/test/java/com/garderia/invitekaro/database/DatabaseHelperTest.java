/*
 * Tests DatabaseHelper's tables against Robolectric's application: users, purchases, invoices, and
 * reminders with their contacts. Each test uses the singleton and checks results both through the
 * helper's methods and with raw SQL through count. After each test, the database is closed and the
 * static instance field is cleared by reflection, so the next test opens a fresh helper. Any
 * signed-in user is signed out as well.
 */
package com.garderia.invitekaro.database;

import static org.junit.Assert.*;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.garderia.invitekaro.model.InviteEvent;
import com.garderia.invitekaro.model.Invoice;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    /**
     * Initialised with each test instance, after the previous test's cleanup cleared the
     * singleton, so getInstance builds a new helper.
     */
    private final DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());

    @After
    public void dropSingleton() throws Exception {
        // The singleton would outlive this test's app and its data dir; start each test afresh.
        db.close();
        // Reaches the private static field by name; a rename makes getDeclaredField throw and
        // fails every test. set(null, null) uses a null target because the field is static.
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * Unlike a sign-in and sign-out pair, this leaves the user signed in until dropSingleton signs
     * out.
     */
    private static FirebaseUser signIn(String name, String email) {
        FirebaseAuth.getInstance().signInLocalUser(name, email);
        return FirebaseAuth.getInstance().g();
    }

    private long count(String sql, String... args) {
        // longForQuery returns the first column of the first row as a long; it serves both for
        // counts and for reading a reminder's _id.
        return DatabaseUtils.longForQuery(db.getReadableDatabase(), sql, args);
    }

    @Test
    public void userKnownToTheServerIsStoredAsCreated() {
        assertArrayEquals(new boolean[]{true, true},
                db.upsertUser(signIn("Ravi", "ravi@example.com"), false));
    }

    @Test
    public void purchaseAddedPendingThenSynced() throws Exception {
        JSONObject card = new JSONObject("{\"mintUid\":\"u1\",\"rzrPayId\":\"pay_1\",\"vCode\":\"V1\"}");
        // The second argument ends up in the row's locInvId, compared as "3" below.
        long id = db.addPurchase(card, 3);
        assertTrue(id > 0);
        JSONObject pending = db.getPendingPurchases().get(0);
        assertEquals(id, pending.getLong("localId"));
        assertEquals("pay_1", pending.getString("rzrPayId"));
        // Parsing the text again makes a separate copy, so adding mintPid leaves card unchanged.
        JSONObject response = new JSONObject(card.toString()).put("mintPid", "p1");
        // A response for another voucher leaves the row pending.
        db.markPurchaseSynced(id, new JSONObject(response.toString()).put("vCode", "V2"));
        assertEquals(1, db.getPendingPurchases().size());
        // With a matching vCode the row is no longer pending, and it now holds mintPid p1 next to
        // locInvId 3.
        db.markPurchaseSynced(id, response);
        assertTrue(db.getPendingPurchases().isEmpty());
        assertEquals(1, count("SELECT COUNT(*) FROM Purchase WHERE mintPid = ? AND locInvId = ?", "p1", "3"));
    }

    @Test
    public void invoiceSavedThenStatusUpdated() {
        Invoice invoice = new Invoice();
        invoice.setUserId("u1");
        invoice.setType("card");
        invoice.setCurrency("INR");
        invoice.setAmount(99.0);
        invoice.setCashback(5.0);
        db.saveInvoice(invoice);
        // saveInvoice writes the new local id back into the object it was given.
        assertTrue(invoice.getLocalId() > 0);
        invoice.setStatus(2);
        db.updateInvoiceStatus("", invoice);   // no server id yet: ignored
        // The ignored update left the row without a server id and at status 0, not the object's 2.
        assertEquals(1, count("SELECT COUNT(*) FROM Invoice WHERE InvId IS NULL AND Status = ?", "0"));
        // With a server id, the status is written and the whole invoice can be read back by inv_1.
        db.updateInvoiceStatus("inv_1", invoice);
        Invoice read = db.getInvoice("inv_1");
        assertEquals(invoice.getLocalId(), read.getLocalId());
        assertEquals(2, read.getStatus());
        assertEquals(5.0, read.getCashback(), 0);
        assertEquals("card", read.getType());
        assertEquals("u1", read.getUserId());
    }

    @Test
    public void reminderSavedWithContacts() throws Exception {
        String json = "{\"id\":\"\",\"mintUid\":\"u1\",\"eventDate\":\"2024-05-01\","
                + "\"preference\":{\"message\":\"Come\",\"schedule\":2},\"contacts\":["
                + "{\"firstName\":\"Asha\",\"phoneNo\":9876543210,\"countryCode\":91},"
                + "{\"firstName\":\"Ravi\",\"phoneNo\":9123456789,\"countryCode\":91}]}";
        assertTrue(db.saveReminder(new InviteEvent(new JSONObject(json)), 1));
        // The _id is found by mintUid, message, date, schedule 2 and status 1, the status being
        // saveReminder's second argument.
        long remDbId = count("SELECT _id FROM Reminder WHERE mintUid = ? AND msg = ? AND time = ? AND sch = ? AND status = ?",
                "u1", "Come", "2024-05-01", "2", "1");
        // Both contacts, given phoneNo and countryCode as JSON numbers, are linked to this
        // reminder with code 91.
        assertEquals(2, count("SELECT COUNT(*) FROM RemContacts WHERE remId = ? AND ISDCode = ?", "" + remDbId, "91"));

        // InviteEvent hands out an empty map for null contacts, so the reminder is kept, alone.
        InviteEvent noContacts = new InviteEvent(new JSONObject(json));
        noContacts.setContacts(null);
        assertTrue(db.saveReminder(noContacts, 1));
        // Two reminder rows but still two contacts, so the second reminder added none.
        assertEquals(2, count("SELECT COUNT(*) FROM Reminder"));
        assertEquals(2, count("SELECT COUNT(*) FROM RemContacts"));

        // A known number keeps its first reminder and only takes the new name.
        InviteEvent again = new InviteEvent(new JSONObject(json.replace("Asha", "Asha K")));
        assertTrue(db.saveReminder(again, 1));
        // The contact matched by phone number is updated rather than added, and its remId still
        // points at the first reminder.
        assertEquals(remDbId, count("SELECT remId FROM RemContacts WHERE name = ?", "Asha K"));

        // An unknown server id matches no row.
        InviteEvent unknown = new InviteEvent(new JSONObject(json.replace("\"id\":\"\"", "\"id\":\"r9\"")));
        // A reminder whose id r9 matches no row fails with either status argument.
        assertFalse(db.saveReminder(unknown, 2));
        assertFalse(db.saveReminder(unknown, 1));
    }
}
