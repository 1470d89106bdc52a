package org.drasalix;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.Time;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Wraps the app's SQLite database of received SMS, whitelist, blacklists and service centers.
 * Every query method uses mDb, so open() must run first and close() ends that use.
 */
public class DbAdapter
{
    // db constants
    public static final String KEY_ROWID = "_id";
    public static final String KEY_FROM = "sms_from";
    public static final String KEY_BODY = "sms_body";
    public static final String KEY_DATETIME = "sms_datetime";
    public static final String KEY_SERVICECENTER = "sms_servicecenter";
    public static final String KEY_SPAM = "spam";
    public static final String KEY_BLACKLISTED = "blacklisted";
    public static final String KEY_W_ROWID = "_id";
    public static final String KEY_W_SENDER = "sender";
    public static final String KEY_W_ADDED = "added";
    public static final String KEY_BL_ROWID = "_id";
    public static final String KEY_BL_SENDER = "sender";
    public static final String KEY_BL_READ = "read";
    public static final String KEY_BL_ADDED = "added";
    public static final String KEY_BL_LOCAL_ROWID = "_id";
    public static final String KEY_BL_LOCAL_SENDER = "sender";
    public static final String KEY_BL_LOCAL_ADDED = "added";
    public static final String KEY_SC_ROWID = "_id";
    public static final String KEY_SC_PHONE = "phone";
    public static final String KEY_SC_OWNER = "owner";
    public static final String KEY_SC_REGION = "region";
    public static final String KEY_SC_ADDED = "added";

    private static final String TAG = "DbAdapter";
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    /**
     * The blacklisted column holds a small status code: markMsgAsSpam writes 1 or 0,
     * markMsgAsBlacklisted 2, markMsgAsWhitelisted 3 and markMsgAsBlacklistedSender 4.
     * fetchMsgsForUpdate selects only code 1.
     */
    private static final String DATABASE_M_CREATE =
            "create table msgs (_id integer primary key autoincrement, sms_from text not null, sms_body text not null, sms_servicecenter text, sms_datetime datetime, spam boolean, blacklisted int);";

    private static final String DATABASE_W_CREATE =
            "create table whitelist (_id integer primary key autoincrement, sender text not null, added datetime );";

    /**
     * Sender is unique here, so a second insert of the same sender fails and insert returns -1
     * instead of adding a row. "if not exists" keeps an upgrade from failing on the existing table.
     */
    private static final String DATABASE_BL_CREATE =
            "create table if not exists blacklist (_id integer primary key autoincrement, sender text unique not null, read boolean, added datetime );";

    /**
     * "if not exists" matters because open() runs this statement on every open, against databases
     * built before this table existed.
     */
    private static final String DATABASE_BL_LOCAL_CREATE =
            "create table if not exists blacklist_local (_id integer primary key autoincrement, sender text unique not null, added datetime );";

    /**
     * Also run on every open(), so it must stay idempotent; phone is unique, so the same number
     * cannot be stored twice.
     */
    private static final String DATABASE_SC_CREATE =
            "create table if not exists service_centers (_id integer primary key autoincrement, phone text unique not null, owner text not null, region text not null, added datetime );";

    public static final String DATABASE_NAME = "data";
    private static final String DATABASE_M_TABLE = "msgs";
    private static final String DATABASE_W_TABLE = "whitelist";
    private static final String DATABASE_BL_TABLE = "blacklist";
    private static final String DATABASE_BL_LOCAL_TABLE = "blacklist_local";
    private static final String DATABASE_SC_TABLE = "service_centers";
    /**
     * Raising this number runs onUpgrade on existing installs, which drops all stored messages.
     */
    private static final int DATABASE_VERSION = 4;

    private final Context mCtx;

    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL(DATABASE_M_CREATE);
            db.execSQL(DATABASE_W_CREATE);
            db.execSQL(DATABASE_BL_CREATE);
            db.execSQL(DATABASE_BL_LOCAL_CREATE);
            db.execSQL(DATABASE_SC_CREATE);
        }

        /**
         * Only msgs is dropped and rebuilt. The whitelist is kept and is never created here, and
         * the other tables are created only where they are missing.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS msgs");
            db.execSQL(DATABASE_M_CREATE);
            db.execSQL(DATABASE_BL_CREATE);
            db.execSQL(DATABASE_BL_LOCAL_CREATE);
            db.execSQL(DATABASE_SC_CREATE);
        }
    }

    public DbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Builds a new helper each time, but reopens the database only when there is none or it has
     * been closed. Because of that, the two idempotent creates run only when a new connection is
     * made.
     */
    public DbAdapter open() throws SQLException
    {
        mDbHelper = new DatabaseHelper(mCtx);
        if (mDb == null || !mDb.isOpen()) {
            mDb = mDbHelper.getWritableDatabase();
            mDb.execSQL(DATABASE_BL_LOCAL_CREATE);
            mDb.execSQL(DATABASE_SC_CREATE);
        }
        return this;
    }

    public void close()
    {
        mDbHelper.close();
    }

    public void vacuumDb() {
        mDb.execSQL("VACUUM");
    }

    /**
     * Create the SMS record
     * @param from Sender's name/number
     * @param body Sms's body
     * @param timestamp Received date and time
     * @param servicecenter Service center of the SMS
     * @return rowId or -1 if failed
     */
    public long addMsg(String from, String body, Long timestamp, String servicecenter)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_FROM, from);
        initialValues.put(KEY_BODY, body);
        initialValues.put(KEY_SERVICECENTER, servicecenter);

        // Uses the device's local time zone. For example, 0 ms becomes "1970-01-01 00:00:00" only
        // when the zone is UTC. A null timestamp throws when it is unboxed.
        SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date sms_datetime = new Date(timestamp);
        initialValues.put(KEY_DATETIME, date_format.format(sms_datetime));

        return mDb.insert(DATABASE_M_TABLE, null, initialValues);
    }

    /**
     * Return a Cursor over the list of all SMS in the database
     * @return Cursor over all SMSes
     */
    public Cursor fetchAllMsgs()
    {
        // Reopens through the helper when the connection was closed, so this list still loads
        // after close(); the other query methods have no such guard.
        if (!mDb.isOpen()) {
            mDb = mDbHelper.getWritableDatabase();
        }
        // The empty selection string matches every row. Dates are stored as "yyyy-MM-dd HH:mm:ss",
        // so sorting by the text puts the newest messages first.
        return mDb.query(DATABASE_M_TABLE, new String[] {KEY_ROWID, KEY_FROM,
                KEY_BODY, KEY_DATETIME, KEY_SPAM, KEY_BLACKLISTED, KEY_SERVICECENTER}, "", null, null, null, KEY_DATETIME + " DESC");
    }

    /**
     * Return a Cursor over the SMS marked for update in the database
     * @return Cursor over SMSes to be updated
     */
    public Cursor fetchMsgsForUpdate()
    {
        return mDb.query(DATABASE_M_TABLE, new String[] {KEY_ROWID, KEY_FROM,
                KEY_BODY, KEY_DATETIME, KEY_SPAM, KEY_BLACKLISTED, KEY_SERVICECENTER}, KEY_BLACKLISTED + "=1", null, null, null, null);
    }

    /**
     * Mark the sms as spam in the db
     * @param rowId ID of the SMS in the database
     * @param blacklisted Whether the SMS should also be marked for update
     * @return true if marked successfully, false otherwise
     */
    public boolean markMsgAsSpam(long rowId, Boolean blacklisted)
    {
        ContentValues args = new ContentValues();
        args.put(KEY_SPAM, true);
        // A null Boolean throws here when it is unboxed.
        if (blacklisted) {
            args.put(KEY_BLACKLISTED, 1);
        } else {
            args.put(KEY_BLACKLISTED, 0);
        }

        return mDb.update(DATABASE_M_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Mark the sms as not spam in the db
     * @param rowId ID of the SMS in the database
     * @return true if marked successfully, false otherwise
     */
    public boolean markMsgAsNotSpam(long rowId)
    {
        ContentValues args = new ContentValues();
        args.put(KEY_SPAM, false);

        return mDb.update(DATABASE_M_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Mark the sms as whitelisted in the db
     * @param rowId ID of the SMS in the database
     * @return true if marked successfully, false otherwise
     */
    public boolean markMsgAsWhitelisted(long rowId)
    {
        ContentValues args = new ContentValues();
        args.put(KEY_BLACKLISTED, 3);

        return mDb.update(DATABASE_M_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Mark the sms as blacklisted in the db
     * @param rowId ID of the SMS in the database
     * @return true if marked successfully, false otherwise
     */
    public boolean markMsgAsBlacklisted(long rowId)
    {
        ContentValues args = new ContentValues();
        args.put(KEY_BLACKLISTED, 2);

        return mDb.update(DATABASE_M_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Mark the sms as coming from a blacklisted sender in the db
     * @param rowId ID of the SMS in the database
     * @return true if marked successfully, false otherwise
     */
    public boolean markMsgAsBlacklistedSender(long rowId)
    {
        ContentValues args = new ContentValues();
        args.put(KEY_BLACKLISTED, 4);

        return mDb.update(DATABASE_M_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Delete all SMSes from the database
     */
    public void clearHistory()
    {
        mDb.execSQL("DELETE FROM msgs");
    }

    /**
     * Create a new whitelist record in the whitelist
     * @param sender Phone number or name of the sender
     * @return rowId or -1 if failed
     */
    public long addWhitelistRecord(String sender)
    {
        long rowId = -1;
        Boolean existsInWhitelist = false;

        // check whether such whitelist record already exists
        Cursor records = mDb.query(DATABASE_W_TABLE, new String[] {KEY_W_ROWID,
                KEY_W_SENDER}, KEY_W_SENDER + "='"+sender.replaceAll("'", "''")+"'", null, null, null, null, "1");
        // The query has a limit of 1, so a count of 1 means at least one match. Lookups compare
        // the exact, case-sensitive text; single quotes are doubled so names that contain them
        // still match.
        if (records.getCount() == 1) {
            existsInWhitelist = true;
        }
        records.close();

        // the record hasn't been found in the whitelist yet, adding it
        if (!existsInWhitelist) {
            ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_W_SENDER, sender);

            SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Time date = new Time();
            date.setToNow();
            // Time.toMillis(true) ignores daylight saving; the formatter then renders the result
            // in the default zone.
            initialValues.put(KEY_W_ADDED, date_format.format(date.toMillis(true)));

            rowId = mDb.insert(DATABASE_W_TABLE, null, initialValues);
        } else {
            Log.i(TAG, "The record already exists in the whitelist, skipping it: "+sender);
        }

        return rowId;
    }

    /**
     * Return a Cursor over the list of all whitelist numbers in the database
     * @return Cursor over all whitelist records
     */
    public Cursor fetchWhitelistRecords()
    {
        // Sorting ignores case, so "abc" and "ABC" end up next to each other.
        return mDb.query(DATABASE_W_TABLE, new String[] {KEY_W_ROWID, KEY_W_SENDER, KEY_W_ADDED}, null, null, null, null, KEY_W_SENDER + " COLLATE NOCASE");
    }

    /**
     * Delete the whitelist record with the given rowId
     * @param rowId ID of the record to delete
     * @return true if the record has been successfully deleted, false otherwise
     */
    public boolean deleteWhitelistRecord(long rowId)
    {
        return mDb.delete(DATABASE_W_TABLE, KEY_W_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Return true if such record exists in the local whitelist
     * @param sender Phone number or name of the sender
     * @return true if the record with such sender is found, false otherwise
     */
    public boolean existsWhitelist(String sender)
    {
        Cursor records = mDb.query(DATABASE_W_TABLE, new String[] {KEY_W_ROWID,
                KEY_W_SENDER}, KEY_W_SENDER + "='"+sender.replaceAll("'", "''")+"'", null, null, null, null, "1");

        boolean exists = records.getCount() == 1;
        records.close();
        return exists;
    }

    /**
     * Create a new local blacklist record in the local blacklist
     * @param sender Phone number or name of the sender
     * @return rowId or -1 if failed
     */
    public long addLocalBlacklistRecord(String sender)
    {
        // Works like addWhitelistRecord, but the table is also unique on sender, so a duplicate is
        // refused here or by SQLite.
        long rowId = -1;
        Boolean existsInLocalBlacklist = false;

        // check whether such blacklist record already exists
        Cursor records = mDb.query(DATABASE_BL_LOCAL_TABLE, new String[] {KEY_BL_LOCAL_ROWID,
                KEY_BL_LOCAL_SENDER}, KEY_BL_LOCAL_SENDER + "='"+sender.replaceAll("'", "''")+"'", null, null, null, null, "1");
        if (records.getCount() == 1) {
            existsInLocalBlacklist = true;
        }
        records.close();

        // the record hasn't been found in the blacklist yet, adding it
        if (!existsInLocalBlacklist) {
            Log.i(TAG, "Adding new record to the local blacklist: "+sender);

            ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_BL_LOCAL_SENDER, sender);

            SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Time date = new Time();
            date.setToNow();
            initialValues.put(KEY_BL_LOCAL_ADDED, date_format.format(date.toMillis(true)));

            rowId = mDb.insert(DATABASE_BL_LOCAL_TABLE, null, initialValues);
        } else {
            Log.i(TAG, "The record already exists in the local blacklist, skipping it: "+sender);
        }

        return rowId;
    }

    /**
     * Return a Cursor over the list of all local blacklist numbers in the database
     * @return Cursor over all blacklist records
     */
    public Cursor fetchLocalBlacklistRecords()
    {
        // we need to replace characters to properly arrange them if they come first
        String sort_order = "REPLACE("+
                "REPLACE("+
                        "REPLACE("+
                                "REPLACE("+
                                        "REPLACE("+
                                                "REPLACE("+
                                                        "REPLACE("+
                                                                "REPLACE("+
                                                                        "REPLACE("+
                                                                                "REPLACE("+
                                                                                        "REPLACE("+
                                                                                                "REPLACE("+
                                                                                                        KEY_BL_LOCAL_SENDER+",'*',''),"+
                                                                                                        "'<',''),"+
                                                                                                "'>',''),"+
                                                                                        "' ',''),"+
                                                                                "'.',''),"+
                                                                        "'-',''),"+
                                                                "'_',''),"+
                                                        "'''',''),"+
                                                "'!',''),"+
                                        "'?',''),"+
                                "'+',''),"+
                        "'/','')"+
                        " COLLATE NOCASE";

        // The leading space does not change the ORDER BY clause.
        return mDb.query(DATABASE_BL_LOCAL_TABLE, new String[] {KEY_BL_LOCAL_ROWID, KEY_BL_LOCAL_SENDER, KEY_BL_LOCAL_ADDED}, null, null, null, null, " "+sort_order);
    }

    /**
     * Delete the local blacklist record with the given rowId
     * @param rowId ID of the record to delete
     * @return true if the record has been successfully deleted, false otherwise
     */
    public boolean deleteLocalBlacklistRecord(long rowId)
    {
        return mDb.delete(DATABASE_BL_LOCAL_TABLE, KEY_BL_LOCAL_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Return true if such record exists in the local blacklist
     * @param sender Phone number or name of the sender
     * @return true if the record with such sender is found, false otherwise
     */
    public boolean existsLocalBlacklist(String sender)
    {
        Cursor records = mDb.query(DATABASE_BL_LOCAL_TABLE, new String[] {KEY_BL_LOCAL_ROWID,
                KEY_BL_LOCAL_SENDER}, KEY_BL_LOCAL_SENDER + "='"+sender.replaceAll("'", "''")+"'", null, null, null, null, "1");

        boolean exists = records.getCount() == 1;
        records.close();
        return exists;
    }

    /**
     * Update blacklist records from the given list
     * @param records list of records to update
     */
    public void addBlacklistRecords(String[] records) {
        try {
            int phones_num = records.length;
            Cursor records_all = mDb.query(DATABASE_BL_TABLE, new String[] {KEY_BL_ROWID,
                    KEY_BL_SENDER}, null, null, null, null, null);

            // iterate through all current records and find whether all of them are still in the list
            while (records_all.moveToNext()) {
                Boolean foundInList = false;
                for (int i = 0; i <= (phones_num-1); i++) {
                    if (records[i].equals(records_all.getString(records_all.getColumnIndex(KEY_BL_SENDER)))) {
                        foundInList = true;
                        break;
                    }
                }

                // we didn't find the record in the list, deleting it from the database
                if (!foundInList) {
                    Log.i(TAG, "Blacklist record found in the database not found in the list, deleting it: "+records_all.getString(records_all.getColumnIndex(KEY_BL_SENDER)));
                    int rowId = records_all.getInt(records_all.getColumnIndex(KEY_BL_ROWID));
                    mDb.delete(DATABASE_BL_TABLE, KEY_BL_ROWID + "=" + rowId, null);
                }
            }
            records_all.close();

            // check if any new records have appeared in the list
            for (int i = 0; i <= (phones_num-1); i++) {
                // check whether the record already exists in the database
                Cursor records_current = mDb.query(DATABASE_BL_TABLE, new String[] {KEY_BL_ROWID,
                        KEY_BL_SENDER}, KEY_BL_SENDER + "='" + records[i].replaceAll("'", "''") + "'", null, null, null, null, "1");

                // no such record was found in the database
                if ((records_current == null || records_current.getCount() < 1) && !records[i].isEmpty()) {
                    // adding the record into the database
                    Log.i(TAG, "New blacklist record found, adding to the list: " + records[i]);
                    ContentValues initialValues = new ContentValues();
                    initialValues.put(KEY_BL_SENDER, records[i]);
                    initialValues.put(KEY_BL_READ, false);

                    SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Time date = new Time();
                    date.setToNow();
                    initialValues.put(KEY_BL_ADDED, date_format.format(date.toMillis(true)));

                    mDb.insert(DATABASE_BL_TABLE, null, initialValues);
                }
                records_current.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to update the blacklist", e);
        }
    }

    /**
     * Return a Cursor over the list of all blacklist numbers in the database
     * @return Cursor over all blacklist records
     */
    public Cursor fetchBlacklistRecords()
    {
        // we need to replace characters to properly arrange them if they come first
        String sort_order = "REPLACE("+
                                "REPLACE("+
                                    "REPLACE("+
                                        "REPLACE("+
                                            "REPLACE("+
                                                "REPLACE("+
                                                    "REPLACE("+
                                                        "REPLACE("+
                                                            "REPLACE("+
                                                                "REPLACE("+
                                                                    "REPLACE("+
                                                                        "REPLACE("+
                                                                            KEY_BL_SENDER+",'*',''),"+
                                                                        "'<',''),"+
                                                                    "'>',''),"+
                                                                "' ',''),"+
                                                            "'.',''),"+
                                                        "'-',''),"+
                                                    "'_',''),"+
                                                "'''',''),"+
                                            "'!',''),"+
                                        "'?',''),"+
                                    "'+',''),"+
                                "'/','')"+
                            " COLLATE NOCASE";

        // Uses the same punctuation-stripping, case-insensitive order as the local blacklist.
        return mDb.query(DATABASE_BL_TABLE, new String[] {KEY_BL_ROWID, KEY_BL_SENDER, KEY_BL_ADDED, KEY_BL_READ}, null, null, null, null, " "+sort_order);
    }

    /**
     * Return true if such record exists in the blacklist
     * @param sender Phone number or name of the sender
     * @return true if the record with such sender is found, false otherwise
     */
    public boolean existsBlacklist(String sender)
    {
        Cursor records = mDb.query(DATABASE_BL_TABLE, new String[] {KEY_BL_ROWID,
                KEY_BL_SENDER}, KEY_BL_SENDER + "='" + sender.replaceAll("'", "''")+"'", null, null, null, null, "1");

        boolean exists = records.getCount() == 1;
        records.close();
        return exists;
    }

    /**
     * Mark record of the blacklist as read
     * @param sender Number or name of the sender to mark
     * @return true if the record has been successfully updated, false otherwise
     */
    public boolean markBlacklistRecordAsRead(String sender)
    {
        ContentValues args = new ContentValues();
        args.put(KEY_BL_READ, true);

        // Matches every row with this exact sender, but the unique constraint allows at most one.
        return mDb.update(DATABASE_BL_TABLE, args, KEY_BL_SENDER + "='" + sender.replaceAll("'", "''")+"'", null) > 0;
    }

    // ---------------- service centers -----------------------
    /**
     * Update service centers records from the given list
     * @param records list of records to update
     */
    public void addServiceCentersRecords(String[] records) {
        try {
            // first remove the already added records that are no longer in the list
            int phones_num = records.length;
            Cursor records_all = mDb.query(DATABASE_SC_TABLE, new String[] {KEY_SC_ROWID,
                    KEY_SC_PHONE}, null, null, null, null, null);

            // iterate through all current records and find whether all of them are still in the list
            while (records_all.moveToNext()) {
                Boolean foundInList = false;
                for (int i = 0; i <= (phones_num - 1); i++) {
                    // Only the text before the first "=" is compared. For "123=Op, Reg" that is
                    // "123".
                    String phone = records[i].split("=")[0];
                    if (phone.equals(records_all.getString(records_all.getColumnIndex(KEY_SC_PHONE)))) {
                        foundInList = true;
                        break;
                    }
                }

                // we didn't find the record in the list, deleting it from the database
                if (!foundInList) {
                    Log.i(TAG, "Service center found in the database not found in the list, deleting it: " + records_all.getString(records_all.getColumnIndex(KEY_SC_PHONE)));
                    int rowId = records_all.getInt(records_all.getColumnIndex(KEY_SC_ROWID));
                    mDb.delete(DATABASE_SC_TABLE, KEY_SC_ROWID + "=" + rowId, null);
                }
            }
            records_all.close();

            // check if any new records have appeared in the list
            for (int i = 0; i <= (phones_num-1); i++) {
                // separate phone and attr
                String[] record = records[i].split("=");
                // an entry without "=" or ", " lacks its owner or region and is skipped
                if (record.length < 2 || !record[1].contains(", ")) continue;
                String phone = record[0];
                // separate owner and region
                String[] attr = record[1].split(", ", -1);

                // check whether the record already exists in the database
                Cursor records_current = mDb.query(DATABASE_SC_TABLE, new String[] {KEY_SC_ROWID,
                        KEY_SC_PHONE}, KEY_SC_PHONE + "='" + phone.replaceAll("'", "''") + "'", null, null, null, null, "1");

                // no such record was found in the database
                if ((records_current == null || records_current.getCount() < 1) && !phone.isEmpty() && !attr[0].isEmpty() && !attr[1].isEmpty()) {
                    // adding the record into the database
                    Log.i(TAG, "New service center record found, adding to the list: " + phone+", "+attr[0]+", "+attr[1]);
                    ContentValues initialValues = new ContentValues();
                    initialValues.put(KEY_SC_PHONE, phone);
                    initialValues.put(KEY_SC_OWNER, attr[0]);
                    initialValues.put(KEY_SC_REGION, attr[1]);

                    SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Time date = new Time();
                    date.setToNow();
                    initialValues.put(KEY_SC_ADDED, date_format.format(date.toMillis(true)));

                    mDb.insert(DATABASE_SC_TABLE, null, initialValues);
                }
                records_current.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to update the list of service centers", e);
        }
    }

    /**
     * Find a service center record by phone
     * @param phone Service center phone
     * @return Cursor over the found record, empty if not found
     */
    public Cursor getServiceCenterOwner(String phone) {
        return mDb.query(DATABASE_SC_TABLE, new String[] {KEY_SC_ROWID,
                KEY_SC_PHONE, KEY_SC_OWNER, KEY_SC_REGION}, KEY_SC_PHONE + "='" + phone.replaceAll("'", "''")+"'", null, null, null, null, "1");
    }
}
