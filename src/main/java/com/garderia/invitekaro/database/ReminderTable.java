/*
 * Builds the Reminder table's CREATE statement, optionally under a prefixed name so an upgrade can
 * create a copy beside the live table. createTable stores the prefix in a static field, builds the
 * SQL from it and resets the field to null, so the prefix applies to that one call only. New rows
 * default to status 0 and sch 1.
 */
package com.garderia.invitekaro.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public final class ReminderTable implements BaseColumns {

    private static String prefix = null;

    private static String getCreateSql() {
        // A null prefix yields the plain name Reminder, while "new_" yields new_Reminder.
        final String PREFIX = (prefix == null) ? "" : prefix;
        return (new StringBuilder())
                .append("CREATE TABLE ").append(PREFIX).append("Reminder").append(" (")
                .append(_ID).append(" INTEGER PRIMARY KEY  AUTOINCREMENT,")
                .append("remId").append(" VARCHAR UNIQUE DEFAULT NULL,")
                .append("mintUid").append(" VARCHAR,")
                .append("mintPid").append(" VARCHAR,")
                .append("payId").append(" VARCHAR,")
                .append("time").append(" VARCHAR,")
                .append("msg").append(" VARCHAR,")
                .append("status").append(" INTEGER NOT NULL DEFAULT ").append(0).append(",")
                .append("sch").append(" INTEGER NOT NULL DEFAULT ").append(1)
                .append(")")
                .toString();
    }

    public static final void createTable(SQLiteDatabase db, String newPrefix) {
        prefix = newPrefix;
        db.execSQL(getCreateSql());
        prefix = null;
    }
}
