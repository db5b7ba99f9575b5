/*
 * Keeps a small SQLite history in two tables: "items", where rows that share one timestamp string
 * form a group, and "logs", an internal message list. open() must run before any other call,
 * because every query and write goes through the mDb handle it fills in. Reads walk cursors into
 * Item, ItemsGroup and LogItem beans and keep row-id order in LinkedHashSets. Inserts and deletes
 * first check whether this or another thread holds the database lock, and do nothing if one does.
 * The deleteLast methods trim groups and logs by deleting the lowest-ordered entries first.
 */
package com.veltatia.android.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.veltatia.android.beans.Item;
import com.veltatia.android.beans.ItemsGroup;
import com.veltatia.android.beans.LogItem;
import com.veltatia.android.utils.Logger;

import java.util.LinkedHashSet;
import java.util.Set;

public class HistoryDataBase {

    private static final String KEY_NAME = "name";
    private static final String KEY_VALUE = "value";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_ROWID = "id";

    private static final String TAG = "items_Data_Base";
    private static final String OK_TAG = "OK";
    private static final String EXCEPTION_TAG = "EXCEPTION";

    /**
     * Cap on timestamp groups in items, read by deleteLastRecords.
     */
    private static final int LIMIT_REGS = 10;
    private static final int LIMIT_SERVICE_LOGS = 10;
    /**
     * Cap on rows in logs, read by deleteLastLogs.
     */
    private static final int LIMIT_INTERNAL_LOG = 100;

    private static Logger logger = Logger.getLogger(HistoryDataBase.class);
    /* Database fields */
    private static final String DATABASE_TABLE_ITEMS = "items";
    private static final String DATABASE_TABLE_LOG = "logs";

    private static final String DATABASE_NAME = "itemsDb";

    /**
     * An item needs a name and a timestamp; its value may be null.
     */
    private static final String DATABASE_CREATE_ITEMS =
            "create table " + DATABASE_TABLE_ITEMS + " (" + KEY_ROWID + " integer primary key autoincrement, "
                    + KEY_NAME + " text not null, " + KEY_VALUE + " text, "
                    + KEY_TIMESTAMP + " text not null); ";

    /**
     * Unlike items, a log's name may be null too; only the timestamp is required.
     */
    private static final String DATABASE_CREATE_LOGS =
            "create table " + DATABASE_TABLE_LOG + " (" + KEY_ROWID +
                    " integer primary key autoincrement, "
                    + KEY_NAME + " text, " + KEY_VALUE + " text, "
                    + KEY_TIMESTAMP + " text not null); ";

    /**
     * SQLiteOpenHelper compares this with the version stored in the file; when the stored one is
     * lower it calls onUpgrade, which here just hands off to onCreate.
     */
    private static final int DATABASE_VERSION = 6;

    private final Context mCtx;

    /**
     * Opens the file named by DATABASE_NAME; the platform calls onCreate for a new file and
     * onUpgrade for an older version.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onCreate(db);
        }
    }

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    public HistoryDataBase(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * The exception from getWritableDatabase is caught and handed to insertLog rather than thrown,
     * so the caller gets this back either way and mDb may stay unset.
     */
    public HistoryDataBase open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        try {
            mDb = mDbHelper.getWritableDatabase();
        }
        catch(Exception ex) {
            insertLog(EXCEPTION_TAG, "DB-EXCEPTION!", ex.getMessage());
        }

        return this;
    }

    /**
     * Closing the helper also closes the database it opened; open() must have run first or
     * mDbHelper is null.
     */
    public void close() {
        mDbHelper.close();
    }

    /**
     * Returns the row id from SQLiteDatabase.insert (-1 if that insert fails), or 0 when the
     * database is locked or an exception is thrown; an exception is also recorded in the logs
     * table.
     */
    public long insertItem(String name, String value, String timeStamp) {


        long response = 0;
        try {
            ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_NAME, name);
            initialValues.put(KEY_VALUE, value);
            initialValues.put(KEY_TIMESTAMP, timeStamp);

            // Either lock flag means the row is dropped, not queued or retried, and 0 is returned.
            boolean lockedByCurrentThread = mDb.isDbLockedByCurrentThread();
            boolean lockedByOtherThreads = mDb.isDbLockedByOtherThreads();
            if (lockedByCurrentThread || lockedByOtherThreads) {
                // database is locked; skip the insert
            }
            else {
                response = mDb.insert(DATABASE_TABLE_ITEMS, null, initialValues);
            }
        }
        catch(Exception ex) {
            insertLog(EXCEPTION_TAG, "DB-EXCEPTION!", ex.getMessage());
        }

        return response;
    }

     // logs are for internal usage only
    public long insertLog(String name, String value, String timeStamp) {

        // Same lock and return rules as insertItem, but into logs; a failure here goes to the
        // Logger, not back into logs, so an error cannot loop back into this method.
        long response = 0;
        try {
            ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_NAME, name);
            initialValues.put(KEY_VALUE, value);
            initialValues.put(KEY_TIMESTAMP, timeStamp);

            boolean lockedByCurrentThread = mDb.isDbLockedByCurrentThread();
            boolean lockedByOtherThreads = mDb.isDbLockedByOtherThreads();

            if (lockedByCurrentThread || lockedByOtherThreads) {
                // database is locked; skip the insert
            }
            else {
                response = mDb.insert(DATABASE_TABLE_LOG, null, initialValues);
            }
        }
        catch(Exception ex) {
            logger.error("DB-EXCEPTION!" + ex.getMessage());
        }

        return response;

    }

    /**
     * Matches the timestamp exactly as a bound parameter and leaves the cursor on its first row,
     * so callers read that row before moving; the caller must close it.
     */
    private Cursor fetchItemsByTimeStamp(String timeStamp) throws SQLException {

        Cursor mCursor = mDb.query(false, DATABASE_TABLE_ITEMS, new String[]{KEY_NAME,
                        KEY_VALUE, KEY_TIMESTAMP}, KEY_TIMESTAMP + "=?", new String[]{timeStamp},
                null, null, null, null);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;
    }

    private Cursor fetchAllTimeStamps() {

        // One row per distinct timestamp, sorted by ascending row id; getTimeStamps keeps that
        // order through its LinkedHashSet.
        String query = "SELECT DISTINCT "+KEY_TIMESTAMP+" FROM "+DATABASE_TABLE_ITEMS+" order by "+KEY_ROWID+" asc";
        Cursor mCursor = mDb.rawQuery(query, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }


        return mCursor;
    }


    /**
     * All logs in ascending id order, so the oldest come first for deleteLastLogs.
     */
    private Cursor fetchAllLogs() {

        Cursor mCursor = mDb.query(false, DATABASE_TABLE_LOG, new String[]{KEY_ROWID, KEY_NAME,
                        KEY_VALUE, KEY_TIMESTAMP}, null, null,
                null, null, KEY_ROWID +" asc", null);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;
    }

    /**
     * Deletes every item row with this timestamp, that is one whole group; returns false when
     * locked or when nothing matched.
     */
    private boolean removeByTimeStampStr(String key) {
        boolean lockedByCurrentThread = mDb.isDbLockedByCurrentThread();
        boolean lockedByOtherThreads = mDb.isDbLockedByOtherThreads();
        if (lockedByCurrentThread || lockedByOtherThreads)
            return false;

        return mDb.delete(DATABASE_TABLE_ITEMS, KEY_TIMESTAMP + " = ?", new String[]{key}) > 0;
    }

    /**
     * The int id goes straight into the where clause; returns false when locked or when no row has
     * that id.
     */
    private boolean removeLogById(int key) {

        boolean lockedByCurrentThread = mDb.isDbLockedByCurrentThread();
        boolean lockedByOtherThreads = mDb.isDbLockedByOtherThreads();
        if (lockedByCurrentThread || lockedByOtherThreads)
            return false;

        return mDb.delete(DATABASE_TABLE_LOG, KEY_ROWID + " = " + key, null) > 0;
    }

    private Set<String> getTimeStamps(){

        Set<String> timeStamps = new LinkedHashSet<String>();
        Cursor c = fetchAllTimeStamps();
        // The count check is needed because the do body reads the current row before any move; the
        // fetch already put the cursor on the first row, and !isLast stops the loop before
        // moveToNext runs past the end.
        if (c != null && c.getCount()>0) {
            int timeStampIndex = c.getColumnIndexOrThrow(KEY_TIMESTAMP);
            do {
                String timeStamp = c.getString(timeStampIndex);
                timeStamps.add(timeStamp);
            } while (!c.isLast() && c.moveToNext());
        }

        if (c != null && !c.isClosed())
            c.close();

        return timeStamps;
    }

    /**
     * Runs a separate query for each timestamp, so n groups cost n + 1 queries; each group keeps
     * its timestamp even if its own query finds no rows.
     */
    private Set<ItemsGroup> getItemsGroups(){

        Set<ItemsGroup> itemsGroupsList = new LinkedHashSet<ItemsGroup>();

        Set<String> timeStamps = getTimeStamps();

        for (String timeSt: timeStamps) {
            Cursor c = fetchItemsByTimeStamp(timeSt);
            ItemsGroup itemsGroup = new ItemsGroup();
            itemsGroup.setItemsDateStr(timeSt);

            if (c != null && c.getCount()>0) {

                int nameIndex = c.getColumnIndexOrThrow(KEY_NAME);
                int valueIndex = c.getColumnIndexOrThrow(KEY_VALUE);
                int timeStampIndex = c.getColumnIndexOrThrow(KEY_TIMESTAMP);

                do {
                    String name = c.getString(nameIndex);
                    String value = c.getString(valueIndex);
                    String timeStamp = c.getString(timeStampIndex);

                    Item item = new Item(name, value, timeStamp);
                    itemsGroup.addItem(item);
                } while (!c.isLast() && c.moveToNext());
            }

            if (c != null && !c.isClosed())
                c.close();

            itemsGroupsList.add(itemsGroup);
        }
        return itemsGroupsList;
    }

    /**
     * Walks the whole ordered set and keeps the final element, the group whose timestamp sorts
     * last by row id; returns null when items is empty.
     */
    public ItemsGroup getLastItemGroup(){
        Set<ItemsGroup> itemsGroup = getItemsGroups();

        ItemsGroup lastGroup = null;
        for (ItemsGroup itemsG: itemsGroup) {
            lastGroup = itemsG;
        }
        return lastGroup;
    }

    /**
     * Unlike getLastItemGroup, this never returns null: an unknown timestamp gives an empty group
     * that still carries that timestamp.
     */
    public ItemsGroup getLastItemGroupbyTimestamp(String timestamp) {

        Cursor c = fetchItemsByTimeStamp(timestamp);
        ItemsGroup itemsGroup = new ItemsGroup();
        itemsGroup.setItemsDateStr(timestamp);

        if (c != null && c.getCount() > 0) {

            int nameIndex = c.getColumnIndexOrThrow(KEY_NAME);
            int valueIndex = c.getColumnIndexOrThrow(KEY_VALUE);
            int timeStampIndex = c.getColumnIndexOrThrow(KEY_TIMESTAMP);

            do {
                String name = c.getString(nameIndex);
                String value = c.getString(valueIndex);
                String timeStamp = c.getString(timeStampIndex);
                Item item = new Item(name, value, timeStamp);
                itemsGroup.addItem(item);
            } while (!c.isLast() && c.moveToNext());
        }

        if (c != null && !c.isClosed()){
            c.close();
        }

        return itemsGroup;
    }

    //Delete once we have only "LIMIT_REGS" left
    public void deleteLastRecords(){

        // Starts only at LIMIT_REGS groups or more and removes the larger of diff and 1 groups,
        // oldest first. With 12 groups diff is 2, so groups 1 and 2 go and 10 remain; with exactly
        // 10, diff is 0, but the first pass still deletes one group, leaving 9.
        Set<ItemsGroup> itemsGroup = getItemsGroups();

        if (itemsGroup.size() >= LIMIT_REGS) {
            int diff = itemsGroup.size() - LIMIT_REGS;

            int idx = 1;
            for (ItemsGroup itemsG : itemsGroup) {
                logger.info("Deleting record from logs - " + itemsG.getItemsDateStr());
                removeByTimeStampStr(itemsG.getItemsDateStr());
                if (idx >= diff) break;
                idx++;

            }
        }
    }

    public void deleteLastLogs(){

        Cursor c = fetchAllLogs();
        // Runs only above LIMIT_INTERNAL_LOG rows and deletes from the oldest id until idx passes
        // diff, so diff + 1 rows go. With 105 logs diff is 5; positions 0 to 5 (six rows) are
        // removed and 99 remain.
        if (c.getCount() > LIMIT_INTERNAL_LOG) {
            int diff = c.getCount() - LIMIT_INTERNAL_LOG;
            int idx = 0;
            if (c!=null && c.getCount()>0) {
                int idIndex = c.getColumnIndexOrThrow(KEY_ROWID);
                do {
                    int id = c.getInt(idIndex);
                    if (idx > diff) break;
                    removeLogById(id);
                    logger.info("Deleting record from logs - " + id);
                    idx++;

                } while (!c.isLast() && c.moveToNext());
            }

            if (c != null && !c.isClosed())
                c.close();
        }
    }

    /**
     * Deletes one row at a time through removeLogById, so any row skipped while the database was
     * locked stays in place.
     */
    public void deleteAllLogs() {

        Cursor c = fetchAllLogs();
        if (c!=null && c.getCount()>0) {
            int idIndex = c.getColumnIndexOrThrow(KEY_ROWID);
            do {
                int id = c.getInt(idIndex);
                removeLogById(id);
                logger.info("Deleting record from logs - " + id);
            } while (!c.isLast() && c.moveToNext());
        }
        if (c != null && !c.isClosed())
            c.close();

    }

    /**
     * Items are cleared first, then logs.
     */
    public void deleteAll() {
        deleteAllRecords();
        deleteAllLogs();
    }

    /**
     * Deletes group by group through removeByTimeStampStr; a group skipped while the database was
     * locked remains.
     */
    public void deleteAllRecords() {
        Set<ItemsGroup> itemsGroup = getItemsGroups();
        for (ItemsGroup itemsG : itemsGroup) {
            logger.info("Deleting record from logs - " + itemsG.getItemsDateStr());
            removeByTimeStampStr(itemsG.getItemsDateStr());
        }
    }

    /**
     * Maps each log row, oldest first, into a LogItem; the row id is fetched but not copied.
     * Whether equal rows merge in the set depends on LogItem's equality.
     */
    public Set<LogItem> getAllLogs() {

        Set<LogItem> logs = new LinkedHashSet<LogItem>();


        Cursor c = fetchAllLogs();
        if (c != null && c.getCount() > 0) {

            int dateIndex = c.getColumnIndexOrThrow(KEY_TIMESTAMP);
            int nameIndex = c.getColumnIndexOrThrow(KEY_NAME);
            int valueIndex = c.getColumnIndexOrThrow(KEY_VALUE);
            do {

                String name = c.getString(nameIndex);
                String value = c.getString(valueIndex);
                String dateStr = c.getString(dateIndex);

                LogItem log = new LogItem();
                log.setName(name);
                log.setValue(value);
                log.setDateStr(dateStr);

                logs.add(log);

            } while (!c.isLast() && c.moveToNext());
        }

        if (c != null && !c.isClosed())
            c.close();

        return logs;

    }


}
