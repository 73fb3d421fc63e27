/*
 * Keeps a single SQLite database for the app behind a process-wide helper and offers typed reads
 * and writes over its tables: users, vouchers, purchases, invoices with their addresses, card
 * media paths, and reminders with their contacts. getInstance creates the helper once and opens
 * the writable database into the shared db field. Each data method then works through that field,
 * so callers must obtain the helper through getInstance first. onCreate builds the current schema
 * from the table classes, while onUpgrade moves an installed database forward one version at a
 * time. Multi-step writes run in a transaction that commits only after all of their steps have
 * run.
 */
package com.garderia.invitekaro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.garderia.invitekaro.AppUtils;
import com.garderia.invitekaro.model.Coupon;
import com.garderia.invitekaro.model.InviteEvent;
import com.garderia.invitekaro.model.Invoice;
import com.garderia.invitekaro.model.Phone;
import com.google.firebase.auth.FirebaseUser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class extends SQLiteOpenHelper
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    // Static ----------------------------------------------
    private static DatabaseHelper instance;
    /**
     * Raising this number makes SQLiteOpenHelper pass the installed version to onUpgrade on the
     * next open. Each new value therefore needs a matching case there and a matching change in
     * onCreate.
     */
    private static final int DATABASE_VERSION = 10;
    private static final String DB_NAME = "InviteKaroDB";

    /**
     * Synchronized so that concurrent first calls build only one helper. Later calls reuse it and
     * still call openWritable, which opens the database only on the first call.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if(instance == null) {
            // Stores the application context, so the helper can outlive the activity or service
            // that first asked for it.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        instance.openWritable();
        return instance;
    }

    //Non-Static ------------------------------------------
    private SQLiteDatabase db;

    private DatabaseHelper(Context ctx) {
        super(ctx, DB_NAME, null, DATABASE_VERSION);
    }

    /**
     * Caches the writable handle in db. getWritableDatabase is where SQLiteOpenHelper runs
     * onCreate or onUpgrade, so any schema work happens during the first getInstance call.
     */
    private void openWritable() {
        if(db == null) {
            // Uses the static instance rather than this; they are the same object because
            // getInstance is the only caller and assigns instance first.
            db = instance.getWritableDatabase();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds every table directly at the current schema, so a fresh install at version 10
        // never runs onUpgrade. The version notes only record which upgrade step first adds each
        // table. A null prefix gives the plain table names.
        UserTable.createTable(db, null);
        VoucherTable.createTable(db);      // version 2+
        PurchaseTable.createTable(db);     // version 2+
        AddressTable.createTable(db);      // version 6+
        InvoiceTable.createTable(db);      // version 6+
        CardsTable.createTable(db);        // version 7+
        ReminderTable.createTable(db, null);
        RemContactsTable.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        // Applies one step per version. Pre-incrementing oldVer before the switch selects the step
        // for the next version, so upgrading from 7 to 10 runs cases 8, 9 and 10 in that order.
        // Each step works on the schema the previous step left behind.
        while (oldVer < newVer) {
            switch (++oldVer) {
                case 2:
                    createVoucherAndPurchaseTables(db);
                    break;
                case 3:
                    recreatePurchaseTable(db);
                    break;
                case 4:
                    // Drops and recreates Purchase once more, so any purchase rows stored at
                    // version 3 are also discarded.
                    resetPurchaseTable(db);
                    break;
                case 5:
                    addVoucherType(db);
                    break;
                case 6:
                    addPurchaseLocInvId(db);
                    break;
                case 7:
                    createCardsTable(db);
                    break;
                case 8:
                    rebuildUserTable(db);
                    break;
                case 9:
                    createReminderAndContacts(db);
                    break;
                case 10:
                    rebuildReminderTable(db);
                    break;
            }
        }
    }

    private void createVoucherAndPurchaseTables(SQLiteDatabase db) {
        VoucherTable.createTable(db);
        PurchaseTable.createTable(db);
    }

    /**
     * Discards every Purchase row and recreates the table from the current PurchaseTable
     * definition inside one transaction, so the drop and the create commit together.
     */
    private void recreatePurchaseTable(SQLiteDatabase db) {
        db.beginTransaction();
        db.execSQL("DROP TABLE IF EXISTS Purchase");
        PurchaseTable.createTable(db);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    private void resetPurchaseTable(SQLiteDatabase db) {
        recreatePurchaseTable(db);
    }

    private void addVoucherType(SQLiteDatabase db) {
        db.beginTransaction();
        // The NOT NULL column needs the default so that existing rows can receive a value; every
        // older row becomes type 'voucher'.
        db.execSQL("ALTER TABLE Voucher ADD COLUMN Type VARCHAR NOT NULL DEFAULT 'voucher'");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Version 6 step: adds Address and Invoice and links each purchase to a local invoice.
     * Existing purchases get locInvId 0.
     */
    private void addPurchaseLocInvId(SQLiteDatabase db) {
        db.beginTransaction();
        AddressTable.createTable(db);
        InvoiceTable.createTable(db);
        db.execSQL("ALTER TABLE Purchase ADD COLUMN locInvId INTEGER NOT NULL DEFAULT 0");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    private void createCardsTable(SQLiteDatabase db) {
        db.beginTransaction();
        CardsTable.createTable(db);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Rebuilds User through a copy. It creates new_User with the current schema, copies each old
     * row, drops User and renames the copy, then also adds Cashback to Invoice.
     */
    private void rebuildUserTable(SQLiteDatabase db) {
        UserTable.createTable(db, "new_");
        // The old table gains VCustId first so the copy loop below can read that column by name.
        // Every existing row gets null there.
        db.execSQL("ALTER TABLE User ADD COLUMN VCustId VARCHAR DEFAULT NULL"); // Add new column (sql command without loosing data)
        db.beginTransaction();
        Cursor cursor = db.query("User", null, null, null,null, null, null);
        int rowCount = cursor.getCount();
        // Rows are collected into an array sized to the row count, and the cursor is closed before
        // anything is inserted into new_User.
        ContentValues[] rows = new ContentValues[rowCount];
        int index = 0;
        while(cursor.moveToNext()) {
            rows[index] = new ContentValues();

            String userId = cursor.getString(cursor.getColumnIndex("UserId"));
            if(userId != null) {
                rows[index].put("UserId", userId);
            } else {
                rows[index].putNull("UserId");
            }
            String userName = cursor.getString(cursor.getColumnIndex("UserName"));
            if(userName != null) {
                rows[index].put("UserName", userName);
            } else {
                rows[index].putNull("UserName");
            }
            String userEmail = cursor.getString(cursor.getColumnIndex("UserEmail"));
            if(userEmail != null) {
                rows[index].put("UserEmail", userEmail);
            } else {
                rows[index].putNull("UserEmail");
            }
            String userMob = cursor.getString(cursor.getColumnIndex("UserMob"));
            if(userMob != null) {
                rows[index].put("UserMob", userMob);
            } else {
                rows[index].putNull("UserMob");
            }
            String vCustId = cursor.getString(cursor.getColumnIndex("VCustId"));
            if(vCustId != null) {
                rows[index].put("VCustId", vCustId);
            } else {
                rows[index].putNull("VCustId");
            }
            // UserCreated is declared NOT NULL, so it is copied as an int without a null branch.
            int userIsCreated = cursor.getInt(cursor.getColumnIndex("UserCreated"));
            rows[index].put("UserCreated", userIsCreated);
            ++index;
        }
        cursor.close();
        for(index = 0; index < rowCount; ++index) {
            if(rows[index] != null) {
                // With CONFLICT_IGNORE, a row whose UserId is already in new_User is skipped
                // instead of failing the upgrade.
                db.insertWithOnConflict("new_User", null, rows[index], SQLiteDatabase.CONFLICT_IGNORE);
            }
        }
        // Dropping and then renaming keeps the table name User, so queries elsewhere keep working
        // on the new layout.
        db.execSQL("DROP TABLE IF EXISTS User");
        db.execSQL("ALTER TABLE new_User RENAME TO User");
        db.execSQL("ALTER TABLE Invoice ADD COLUMN Cashback REAL NOT NULL DEFAULT 0.0");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    private void createReminderAndContacts(SQLiteDatabase db) {
        db.beginTransaction();
        ReminderTable.createTable(db, null);
        RemContactsTable.createTable(db);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    private void rebuildReminderTable(SQLiteDatabase db) {
        db.beginTransaction();
        ReminderTable.createTable(db, "new_");
        // INSERT ... SELECT * copies columns by position, so new_Reminder must have the same
        // number of columns, in the same order, as the Reminder table it replaces.
        db.execSQL("INSERT INTO new_Reminder SELECT * FROM Reminder");
        db.execSQL("DROP TABLE IF EXISTS Reminder");
        db.execSQL("ALTER TABLE new_Reminder RENAME TO Reminder");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Sets UserCreated to 1 on the row keyed by firebaseUser.u1(), the same key that upsertUser
     * inserts under.
     */
    public void markUserCreated(FirebaseUser user, int vCustId) {
        ContentValues values = new ContentValues();
        values.put("UserCreated", 1);
        String[] whereArgs = new String[1];
        whereArgs[0] = user.u1();
        db.update("User", values, "UserId = ?", whereArgs);
    }

    /**
     * Writes the server invoice id and status onto the local row found by the invoice's local id.
     * Nothing happens for a null or empty id, or for a local id of 0 or less, such as an invoice
     * that saveInvoice has not stored yet.
     */
    public void updateInvoiceStatus(String invoiceId, Invoice lInvoice) {
        long _id = lInvoice.getLocalId();
        if(invoiceId != null && !invoiceId.isEmpty() && _id > 0) {
            ContentValues args = new ContentValues();
            args.put("InvId", invoiceId);
            args.put("Status", lInvoice.getStatus());
            String[] whereArgs = new String[1];
            whereArgs[0] = "" + _id;
            db.update("Invoice", args, InvoiceTable._ID + " = ?", whereArgs);
        }
    }

    /**
     * Looks up an invoice by its server id. InvId is unique, so at most one row matches, and null
     * is returned when none does.
     */
    public Invoice getInvoice(String invoiceId) {
        String[] columns = {
                InvoiceTable._ID,
                "InvId",
                "Cashback",
                "Status",
                "IType",
                "UserId"
        };
        String[] whereArgs = new String[1];
        whereArgs[0] = invoiceId;

        Invoice lInvoice = null;

        Cursor cursor = db.query("Invoice", columns, "InvId = ?", whereArgs, null, null, null);
        if(cursor.moveToNext()) {
            lInvoice = new Invoice();
            lInvoice.setLocalId(cursor.getLong(cursor.getColumnIndex(InvoiceTable._ID)));
            lInvoice.setServerId(cursor.getString(cursor.getColumnIndex("InvId")));
            lInvoice.setCashback(cursor.getDouble(cursor.getColumnIndex("Cashback")));
            lInvoice.setStatus(cursor.getInt(cursor.getColumnIndex("Status")));
            lInvoice.setType(cursor.getString(cursor.getColumnIndex("IType")));
            lInvoice.setUserId(cursor.getString(cursor.getColumnIndex("UserId")));
        }
        cursor.close();
        return lInvoice;
    }

    /**
     * A coupon not yet saved (id 0 or less) is stored as an Address row, with its description,
     * code, expiry, image url and title in City, FNo, Pin, State and Street. The new row id is
     * copied back into the coupon so later saves reuse it. The invoice row then points to that row
     * through AddId, its own row id becomes the invoice's local id, and both inserts share one
     * transaction.
     */
    public void saveInvoice(Invoice invoice) {
        Coupon coupon = invoice.getCoupon();
        db.beginTransaction();
        if(coupon != null && coupon.getId() <= 0) {
            ContentValues values = new ContentValues();
            values.put("UserId", invoice.getUserId());
            values.put("City", coupon.getDescription());
            values.put("FNo", coupon.getCode());
            values.put("Pin", coupon.getExpiry());
            values.put("State", coupon.getImageUrl());
            values.put("Street", coupon.getTitle());
            long addressId = db.insert("Address", null, values);
            coupon.setId(addressId);
        }
        ContentValues values = new ContentValues();
        // Without a coupon, AddId is left out and takes the column default of 0.
        if(coupon != null) values.put("AddId", coupon.getId());
        values.put("Amt", invoice.getAmount());
        values.put("Currency", invoice.getCurrency());
        values.put("IType", invoice.getType());
        values.put("UserId", invoice.getUserId());
        values.put("Cashback", invoice.getCashback());
        long invoiceId = db.insert("Invoice", null, values);
        invoice.setLocalId(invoiceId);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Upserts the Cards row for mintPid, inserting on the first save and updating afterwards. Only
     * files that are non-null and exist on disk are written, so an update with a missing gif keeps
     * the gif path stored earlier.
     */
    public void saveCardFiles(String mintPid, File videoFile, File gifFile) {
        boolean videoExist = videoFile != null && videoFile.exists();
        boolean gifExist = gifFile != null && gifFile.exists();
        String[] whereArgs = new String[1];
        whereArgs[0] = mintPid;
        Cursor cursor = db.query("Cards", new String[]{"mintPid"}, "mintPid = ?", whereArgs,null, null,null);
        ContentValues values = new ContentValues();
        if(videoExist) {
            values.put("vidPath", videoFile.getAbsolutePath());
        }
        if(gifExist) {
            values.put("gifPath", gifFile.getAbsolutePath());
        }
        if(cursor.getCount() <= 0) {
            values.put("mintPid", mintPid);
            db.insert("Cards", null, values);
        } else {
            db.update("Cards", values, "mintPid = ?", whereArgs);
        }
        cursor.close();
    }

    /**
     * Always returns two slots: index 0 for the video and index 1 for the gif. A slot is null when
     * no row matches or that path was never stored; whether the file exists on disk is not checked
     * here.
     */
    public File[] getCardFiles(String mintPid) {
        String[] whereArgs = new String[1];
        whereArgs[0] = mintPid;
        Cursor cursor = db.query("Cards", new String[]{"vidPath", "gifPath"}, "mintPid = ?", whereArgs,null, null,null);
        String videoPath = null;
        String gifPath = null;
        if(cursor.moveToNext()) {
            videoPath = cursor.getString(cursor.getColumnIndex("vidPath"));
            gifPath = cursor.getString(cursor.getColumnIndex("gifPath"));
        }
        cursor.close();
        File[] paths = new File[2];
        if(videoPath != null) paths[0] = new File(videoPath);
        if(gifPath != null) paths[1] = new File(gifPath);
        return paths;
    }

    /**
     * Returns every purchase not yet synced (purchased = 0), each as its stored CJson object with
     * localId added from the row's _ID; markPurchaseSynced needs that id later. A row whose CJson
     * is not valid JSON makes the whole call throw JSONException.
     */
    public List<JSONObject> getPendingPurchases() throws JSONException {
        String[] columnNames = {
                PurchaseTable._ID,
                "CJson"
        };
        String selection = "purchased = ?";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = "0";
        Cursor cursor = db.query("Purchase", columnNames, selection, selectionArgs, null, null, null);
        List<JSONObject> pendingPurchases = new ArrayList<>(cursor.getCount());
        Log.e("IDBHLog", "getPendingPurchases ==> numResult : " + cursor.getCount());
        while(cursor.moveToNext()) {
            JSONObject jsonObject = new JSONObject(cursor.getString(cursor.getColumnIndex("CJson")));
            jsonObject.put("localId", cursor.getLong(cursor.getColumnIndex(PurchaseTable._ID)));
            pendingPurchases.add(jsonObject);
        }
        cursor.close();
        return pendingPurchases;
    }

    /**
     * Marks a purchase as synced only if the response's mintUid, rzrPayId and vCode equal the
     * row's stored mintUid, payId and voucher and the local id also matches; otherwise no row
     * changes. The stored CJson is replaced by the response, and mintPid must be unique across
     * Purchase.
     */
    public void markPurchaseSynced(long purchaseLocalId, JSONObject responseJson) throws JSONException {

        ContentValues arguments = new ContentValues();
        arguments.put("mintPid", responseJson.getString("mintPid"));
        arguments.put("purchased", 1);
        arguments.put("CJson", responseJson.toString());

        String whereClause = "mintUid = ?" +
                " AND " +
                "payId = ?" +
                " AND " +
                "voucher = ?" +
                " AND " +
                PurchaseTable._ID + " = ?";

        String[] whereArgs = new String[4];
        whereArgs[0] = responseJson.getString("mintUid");
        whereArgs[1] = responseJson.getString("rzrPayId");
        whereArgs[2] = responseJson.getString("vCode");
        whereArgs[3] = ""+purchaseLocalId;

        db.update("Purchase", arguments, whereClause, whereArgs);
    }

    /**
     * Plain insert. VId is the primary key and VCode is unique, so a repeated id or code makes
     * insert return -1, and nothing is reported to the caller.
     */
    public void addVoucher(String vid, String voucher, String type, String voucherTags) {
        ContentValues values = new ContentValues();
        values.put("VTags", voucherTags);
        values.put("Type", type);
        values.put("VId", vid);
        values.put("VCode", voucher);
        db.insert("Voucher", null, values);
    }

    /**
     * Stores the purchase as unsynced (purchased defaults to 0) so that getPendingPurchases
     * returns it. The response fields go into their own columns for the later match in
     * markPurchaseSynced, and the full JSON goes into CJson. Returns the new row id, or -1 if the
     * insert fails.
     */
    public long addPurchase(JSONObject responseJson, long localInvoiceId) throws JSONException {
        ContentValues values = new ContentValues();
        String mintUid, payId, voucher;
        mintUid = responseJson.getString("mintUid");
        payId = responseJson.getString("rzrPayId");
        voucher = responseJson.getString("vCode");

        values.put("mintUid", mintUid);
        values.put("payId", payId);
        values.put("voucher", voucher);
        values.put("CJson", responseJson.toString());
        values.put("locInvId", localInvoiceId);

        Log.e("PDBLog", "addPurchase ==> mintId : "+mintUid+" rzrPayId : "+payId+" voucher : "+voucher);
        return db.insert("Purchase", null, values);
    }

    public boolean[] getVoucherStatus(String voucher) {
        // All three flags stay false when the code is not in the table.
        boolean[] voucherStatus = new boolean[]{
                false,  // Voucher Exists
                false,  // Voucher Redeemed
                false   // Coupon If true, otherwise Voucher
        };

        String[] columnNames = {
                "VCode",
                "Redeem",
                "Type"
        };

        String[] selectionArgs = new String[1];
        selectionArgs[0] = voucher;

        Cursor cursor = db.query("Voucher", columnNames,
                "VCode = ?", selectionArgs, null, null, null);
        if(cursor.moveToNext()) {
            voucherStatus[0] = true;    // Voucher exists
            voucherStatus[1] = (cursor.getInt(cursor.getColumnIndex("Redeem")) > 0);   // If value is greater than zero then voucher is Redeemed.
            // Type is declared NOT NULL with default 'voucher', so equals always has a string to
            // compare.
            voucherStatus[2] = (cursor.getString(cursor.getColumnIndex("Type")).equals("coupon"));
        }

        cursor.close();
        return voucherStatus;
    }

    /**
     * Returns the VId for the code and type pair, or null if nothing matches. VCode is unique, so
     * at most one row can match.
     */
    public String getVoucherId(String voucher, String type) {
        String[] columnNames = {
                "VId" // Voucher Id
        };
        String selection = "VCode = ? AND " +
                "Type = ?";
        String[] args = new String[2];
        args[0] = voucher;      // Voucher Code
        args[1] = type;         // Voucher Type (coupon / voucher)
        Cursor cursor = db.query("Voucher", columnNames, selection, args, null, null, null);
        String vId = null;
        if(cursor.moveToNext()) {
            vId = cursor.getString(cursor.getColumnIndex("VId"));
        }
        cursor.close();
        return vId;
    }

    /**
     * A 'voucher' is single-use: Redeem is set to 1 however often this runs. A 'coupon' counts its
     * uses: each call adds 1, so two redemptions leave Redeem at 2, and getVoucherStatus reports
     * any value above 0 as redeemed. Any other type changes nothing.
     */
    public void redeemVoucher(String voucher, String type) {
        String selection = "VCode = ? AND " +
                "Type = ?";
        String[] args;
        if(type.equals("voucher")) {
            ContentValues changes = new ContentValues();
            changes.put("Redeem", 1);
            args = new String[2];
            args[0] = voucher;
            args[1] = type;
            db.update("Voucher", changes, selection, args);
        } else if(type.equals("coupon")) {
            String raw_query = "UPDATE Voucher" +
                    " SET " +
                    "Redeem = " +
                    "Redeem + 1" +
                    " WHERE " +
                    selection;
            // The bound arguments fill the two placeholders of selection in order, as in the
            // update above.
            db.execSQL(raw_query, new Object[]{voucher, type});
        }
    }

    /**
     * An existing row only supplies ret[1]. A new row is inserted with UserCreated 1 when sign-up
     * is off and 0 when it is on, so signUpEnabled false yields {true, true} and true yields
     * {true, false}. ret[0] becomes false if the insert fails.
     */
    public boolean[] upsertUser(FirebaseUser firebaseUser, boolean signUpEnabled) {
        /*
          RETURN VALUE ARRAY ELEMENTS
          0 --> POSITION 0 : false means error true means ok
          1 --> POSITION 1 : true if user is marked as created
         */

        boolean[] ret = new boolean[]{true, false};

        String[] columns = {
            "UserCreated"
        };
        String[] whereArgs = new String[1];
        whereArgs[0] = firebaseUser.u1(); // Get uid i.e UserId primary key

        Cursor mCursor = db.query("User", columns, "UserId = ?",
                whereArgs, null, null, null);
        boolean existInLocalDb = false;
        // UserId is the primary key, so this loop sees at most one row.
        while(mCursor.moveToNext()) {
            existInLocalDb = true;
            ret[1] = (mCursor.getInt(mCursor.getColumnIndex("UserCreated")) == 1);
        }
        mCursor.close();

        if(!existInLocalDb) {
            ContentValues values = new ContentValues();
            values.put("UserId", firebaseUser.u1());
            values.put("UserEmail", firebaseUser.n1());
            values.put("UserName", firebaseUser.m1());
            values.put("UserCreated", (!signUpEnabled ? 1 : 0));
            long id = db.insert("User", null, values);
            ret[0] = (id > 0);    // Check if entry was made successfully in local database.
            ret[1] = !signUpEnabled;
        }
        return ret;
    }

    /**
     * Returns null when the user has no row or has no VCustId yet.
     */
    public String getVCustId(String userId) {
        String[] whereArgs = new String[1];
        whereArgs[0] = userId;
        Cursor cursor = db.query("User", new String[]{"VCustId"}, "UserId = ?", whereArgs,null, null, null);
        String vCustId = null;
        while(cursor.moveToNext()) {
            vCustId = cursor.getString(cursor.getColumnIndex("VCustId"));
        }
        cursor.close();
        return vCustId;
    }

    /**
     * VCustId is unique in User, so assigning an id that another user already holds makes the
     * update fail.
     */
    public void setVCustId(String userId, String vCustId) {
        ContentValues values = new ContentValues();
        values.put("VCustId", vCustId);
        String[] whereArgs = new String[1];
        whereArgs[0] = userId;
        db.update("User", values, "UserId = ?", whereArgs);
    }

    /**
     * A blank id means a new reminder: it is inserted with remId left at its NULL default, and its
     * contacts are saved under the new row id. With an id, state 2 updates only msg and status of
     * the matching row, and any other state adds contacts to the row found by findReminderId.
     * Everything runs in one transaction that commits only when res is true, so a failed step or a
     * null contact map rolls back the insert.
     */
    public boolean saveReminder(InviteEvent reminderEvent, int reminderState) {
        boolean res = false;
        ContentValues values;
        String remId = reminderEvent.getId();
        if (AppUtils.isBlank(remId)) {
            values = new ContentValues();
            values.put("mintUid", reminderEvent.getOwnerUid());
            values.put("mintPid", reminderEvent.getHostName());
            values.put("status", reminderState);
            values.put("msg", reminderEvent.getMessage());
            values.put("time", reminderEvent.getEventDate());
            values.put("payId", reminderEvent.getTitle());
            values.put("sch", reminderEvent.getSchedule());
            db.beginTransaction();
            long reminderId = db.insert("Reminder", null, values);
            if (reminderId > 0) {
                res = saveContacts(reminderId, reminderEvent.getContacts());
            }
        } else {
            db.beginTransaction();
            if (reminderState == 2) {
                String[] args = new String[1];
                args[0] = remId;
                values = new ContentValues();
                values.put("msg", reminderEvent.getMessage());
                values.put("status", reminderState);
                int affected = db.update("Reminder", values,
                        "remId = ?", args);
                res = (affected > 0);
            } else {
                long reminderId = findReminderId(remId);
                if (reminderId > 0) {
                    res = saveContacts(reminderId, reminderEvent.getContacts());
                }
            }
        }

        if (res) db.setTransactionSuccessful();
        db.endTransaction();
        return res;
    }

    /**
     * Maps the server reminder id to the local _ID. Returns -1 when no row has that id, so callers
     * can test for a value above 0.
     */
    private long findReminderId(String remId) {
        String[] args = new String[1];
        args[0] = remId;
        Cursor mCursor = db.query("Reminder", new String[]{ReminderTable._ID},
                "remId = ?", args,
                null, null, null);
        long remDbId = 0;
        while (mCursor.moveToNext()) {
            remDbId = mCursor.getLong(mCursor.getColumnIndex(ReminderTable._ID));
        }
        mCursor.close();
        if (remDbId <= 0) remDbId = -1;
        return remDbId;
    }

    /**
     * phNum is the primary key of RemContacts, so a number already stored only gets its name
     * updated and stays linked to its first reminder. A new number is inserted with its country
     * code and linked to remDbId. Returns true for any non-null map, including an empty one, and
     * false for null.
     */
    private boolean saveContacts(long remDbId, androidx.collection.SimpleArrayMap<String, Phone> contacts) {
        if (contacts != null) {
            int size = contacts.size();
            Phone phone;
            String[] args;
            Cursor cursor;
            ContentValues values;
            for (int i = 0; i < size; ++i) {
                phone = contacts.valueAt(i);
                args = new String[1];
                args[0] = phone.getNationalNumber();
                cursor = db.query("RemContacts", new String[]{"phNum"},
                        "phNum = ?", args,
                        null, null, null);
                values = new ContentValues();
                if (cursor.moveToNext()) {
                    values.put("name", phone.getLabel());
                    db.update("RemContacts", values, "phNum = ?", args);
                } else {
                    values.put("phNum", phone.getNationalNumber());
                    values.put("ISDCode", phone.getCountryCode());
                    values.put("name", phone.getLabel());
                    values.put("remId", remDbId);
                    db.insert("RemContacts", null, values);
                }
                cursor.close();
            }
            return true;
        }
        return false;
    }
}
