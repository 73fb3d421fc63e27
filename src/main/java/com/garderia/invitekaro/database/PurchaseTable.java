/*
 * Creates the Purchase table of locally recorded payments. A row starts with purchased at 0 and no
 * mintPid; mintPid must be unique once set, and locInvId defaults to 0 when no local invoice is
 * linked.
 */
package com.garderia.invitekaro.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public final class PurchaseTable implements BaseColumns {

    public static final void createTable(SQLiteDatabase db) {
        String PURCHASES_CREATE = "CREATE TABLE Purchase (" +
                BaseColumns._ID + " INTEGER PRIMARY KEY  AUTOINCREMENT," +
                "mintPid VARCHAR UNIQUE DEFAULT NULL," +
                "mintUid VARCHAR," +
                "payId VARCHAR," +
                "voucher VARCHAR," +
                "CJson VARCHAR," +
                "locInvId INTEGER NOT NULL DEFAULT 0," +
                "purchased INTEGER NOT NULL DEFAULT 0" +
                ")";
        db.execSQL(PURCHASES_CREATE);
    }
}
