/*
 * Creates the Invoice table. A row gets a local autoincrement _ID when inserted and a unique
 * server InvId later, which stays NULL until set. UserId and IType are required, while AddId, Amt,
 * Cashback, Currency and Status fall back to 0, 0.0, 0.0, 'INR' and 0.
 */
package com.garderia.invitekaro.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public final class InvoiceTable implements BaseColumns {

    public static final void createTable(SQLiteDatabase db) {
        String CREATE_TABLE = "CREATE TABLE Invoice (" +
                BaseColumns._ID + " INTEGER PRIMARY KEY  AUTOINCREMENT," +
                "InvId VARCHAR UNIQUE DEFAULT NULL," +
                "UserId VARCHAR NOT NULL," +
                "AddId INTEGER NOT NULL DEFAULT 0," +
                "IType VARCHAR NOT NULL," +
                "Amt REAL NOT NULL DEFAULT 0.0," +
                "Cashback REAL NOT NULL DEFAULT 0.0," +
                "Currency VARCHAR NOT NULL DEFAULT 'INR'," +
                "Status INTEGER NOT NULL DEFAULT 0" +
                ");";
        db.execSQL(CREATE_TABLE);
    }
}
