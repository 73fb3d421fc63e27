/*
 * Builds the User table's CREATE statement, optionally with a name prefix, which an upgrade uses
 * to rebuild the table through a copy. UserId is the primary key, VCustId is unique but may be
 * null, and UserCreated defaults to 0. The prefix is held in a static field only while createTable
 * runs and is reset to null afterwards.
 */
package com.garderia.invitekaro.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public final class UserTable implements BaseColumns {

    private static String prefix = null;

    private static String getCreateSql() {
        final String PREFIX = (prefix == null) ? "" : prefix;
        return (new StringBuilder())
                .append("CREATE TABLE ").append(PREFIX).append("User").append(" (")
                .append("UserId").append(" VARCHAR PRIMARY KEY,")
                .append("VCustId").append(" VARCHAR UNIQUE DEFAULT NULL,")
                .append("UserName").append(" VARCHAR,")
                .append("UserEmail").append(" VARCHAR,")
                .append("UserMob").append(" VARCHAR,")
                .append("UserCreated").append(" INTEGER NOT NULL DEFAULT ").append(0)
                .append(");")
                .toString();
    }

    public static final void createTable(SQLiteDatabase db, String newPrefix) {
        prefix = newPrefix;
        db.execSQL(getCreateSql());
        prefix = null;
    }
}
