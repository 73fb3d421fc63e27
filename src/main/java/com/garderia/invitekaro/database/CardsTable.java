/*
 * Creates the Cards table, which maps a unique mintPid to the stored gif and video file paths;
 * either path may be null.
 */
package com.garderia.invitekaro.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public final class CardsTable implements BaseColumns {

    public static final void createTable(SQLiteDatabase db) {
        String CARD_CREATE = "CREATE TABLE Cards (" +
                BaseColumns._ID + " INTEGER PRIMARY KEY  AUTOINCREMENT," +
                "mintPid VARCHAR UNIQUE DEFAULT NULL," +
                "gifPath VARCHAR," +
                "vidPath VARCHAR" +
                ")";
        db.execSQL(CARD_CREATE);
    }
}
