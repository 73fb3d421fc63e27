// Stand-in for the device's contacts provider (ContactsContract, authority com.android.contacts),
// which Robolectric, the app's host here, does not have. It keeps contacts and their phone rows in
// an in-memory SQLite database under the provider's column names and answers the app's queries
// (Contacts.CONTENT_URI, Phone.CONTENT_URI, a contact's photo) from it. Rows go in through
// ContentResolver.insert on those two URIs (contacts: _id, lookup, display_name,
// has_phone_number; phones: lookup, data1), or through add(). install() registers it for a test;
// installSample() also fills it with a small address book for the start runner.
package com.garderia.invitekaro;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

public class DeviceContacts extends ContentProvider {

    private SQLiteDatabase db;

    public static void install() {
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    public static void installSample() {
        // install() comes first, so the inserts below reach this provider.
        install();
        add(1, "Asha Rao", "+91 98450 12345");
        add(2, "Ravi Kumar", "098765 43210");
        add(3, "Meera Shah", "+1 650-253-0000");
        add(4, "Old Landline", "12345");
    }

    /** Adds a contact with its phone numbers, as the device's contacts app would. */
    public static void add(long id, String name, String... numbers) {
        android.content.ContentResolver cr = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts._ID, id);
        contact.put(ContactsContract.Contacts.LOOKUP_KEY, "lookup" + id);
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        // has_phone_number is 1 only when at least one number is given.
        contact.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, numbers.length > 0 ? 1 : 0);
        cr.insert(ContactsContract.Contacts.CONTENT_URI, contact);
        for (String number : numbers) {
            ContentValues phone = new ContentValues();
            phone.put(ContactsContract.Contacts.LOOKUP_KEY, "lookup" + id);
            phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
            cr.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phone);
        }
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so every provider instance starts empty.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT, has_phone_number INTEGER)");
        // Phone rows belong to a contact through lookup, not _id, as add() writes them.
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, lookup TEXT, data1 TEXT)");
        return true;
    }

    /** The table a URI names: contacts, phones, or null (e.g. a photo, which no contact has here). */
    private static String table(Uri uri) {
        // Phone.CONTENT_URI's path begins /data/phones, and it is checked first.
        if (uri.getPath().startsWith("/data/phones")) return "phones";
        // Only the bare contacts list qualifies. A single contact's URI or its photo has more path
        // segments and gets null.
        if (uri.getPathSegments().size() <= 1 && uri.getPath().startsWith("/contacts")) return "contacts";
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        // A URI that names no table, such as a contact photo, gets a null cursor rather than an
        // empty one.
        return table == null ? null : db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        if (table == null) throw new IllegalArgumentException("read-only: " + uri);
        // _id is the primary key, so adding a contact id twice throws here. The returned URI ends
        // with the new row id.
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table, null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Delete and update change nothing and report 0 rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
