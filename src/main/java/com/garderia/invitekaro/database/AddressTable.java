/*
 * Creates the Address table, with one row per stored address keyed by an autoincrement _ID. Every
 * row must carry a UserId; the remaining fields are optional text.
 */
package com.garderia.invitekaro.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public final class AddressTable implements BaseColumns {

    public static final void createTable(SQLiteDatabase db) {
        String CREATE_TABLE = "CREATE TABLE Address (" +
                BaseColumns._ID + " INTEGER PRIMARY KEY  AUTOINCREMENT," +
                "UserId VARCHAR NOT NULL," +
                "FNo VARCHAR," +
                "Street VARCHAR," +
                "City VARCHAR," +
                "State VARCHAR," +
                "Pin VARCHAR" +
                ");";
        db.execSQL(CREATE_TABLE);
    }
}
