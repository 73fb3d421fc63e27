/*
 * Creates RemContacts, keyed by phone number, so each number is stored once and links to a single
 * reminder row through remId.
 */
package com.garderia.invitekaro.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public final class RemContactsTable implements BaseColumns {

    public static final void createTable(SQLiteDatabase db) {
        String REMINDER_CREATE = "CREATE TABLE RemContacts (" +
                "phNum VARCHAR PRIMARY KEY," +
                "remId INTEGER," +
                "name VARCHAR," +
                "ISDCode VARCHAR" +
                ")";
        db.execSQL(REMINDER_CREATE);
    }
}
