/*
 * Creates the Voucher table, keyed by VId with a unique VCode. Type defaults to 'voucher', and
 * Redeem counts uses starting from 0.
 */
package com.garderia.invitekaro.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public final class VoucherTable implements BaseColumns {

    public static final void createTable(SQLiteDatabase db) {
        String VOUCHERS_CREATE = "CREATE TABLE Voucher (" +
                "VId VARCHAR PRIMARY KEY," +      // <--- Unique Voucher Id
                "VCode VARCHAR UNIQUE," +
                "VTags VARCHAR," +
                "Type VARCHAR NOT NULL DEFAULT 'voucher'," +
                "Redeem INTEGER NOT NULL DEFAULT 0" +
                ");";
        db.execSQL(VOUCHERS_CREATE);
    }
}
