/*
 * Keeps the agent's persistent state in one SQLite database: name/value settings, server policies
 * with their properties, enforced Wi‑Fi names, enforced policy revisions, installed software,
 * queued actions and enforced restriction data. It also serves the policy and property tables
 * read-only to other components through a content provider. The nested helper creates the tables
 * and migrates older files version by version. Every instance method works on the shared db
 * handle, which onCreate, the Context constructor or initialize opens; most methods return null,
 * false or an empty list when it is null. In setPolicies, each incoming policy is inserted or
 * updated, then syncPolicy compares the stored set against the incoming one, removing stale rows,
 * carrying agent-kept properties forward and unenforcing dropped policies, with every policy-table
 * change announced on POLICY_URI.
 */
package com.veltatia.android.api.impl;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.veltatia.android.FlavorHelper;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.api.IPropertyStoreAPI;
import com.veltatia.android.beans.SoftwareBean;
import com.veltatia.android.policy.IPolicy;
import com.veltatia.android.policy.impl.Policy;
import com.veltatia.android.policyenforcement.api.impl.AbstractExchangeAccountEnforcement;
import com.veltatia.android.policyenforcement.api.impl.AbstractRestrictionsPolicyEnforcement;
import com.veltatia.android.policyenforcement.api.impl.SoftwarePolicyEnforcement;
import com.veltatia.android.utils.LogToSD;
import com.veltatia.android.utils.Logger;
import com.veltatia.android.utils.Property;
import com.veltatia.android.webservices2.model.Action;
import com.veltatia.android.webservices2.model.ActionProperty;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Serves two roles in one class: the Android ContentProvider, which answers query for the two
 * registered paths, and the store interface the rest of the agent calls directly. A provider
 * instance and an instance built with a Context each hold their own helper and handle.
 */
public class PropertyStoreAPI extends ContentProvider implements
        IPropertyStoreAPI {

    private static final String TAG = "items_Data_Base";
    /**
     * File name handed to SQLiteOpenHelper; every table below lives in this one database file.
     */
    private static final String DATABASE_NAME = "itemsDb";
    private static final String DATABASE_TABLE_ITEMS = "items";
    private static final String DATABASE_TABLE_POLICIES = "policy";
    private static final String DATABASE_TABLE_PROPERTIES = "policy_property";
    private static final String DATABASE_TABLE_LOG = "logs";
    private static final String DATABASE_TABLE_ENFORCED_WIFI_CONFIGS = "wifi_configs";
    private static final String DATABASE_TABLE_ENFORCED_POLICIES = "enforced_policies";
    private static final String DATABASE_TABLE_SOFTWARE = "software";
    private static final String DATABASE_TABLE_ACTION = "actions";
    /**
     * The table name is used as spelled here, and getActionPropsByActionID repeats it as a literal
     * inside its query string, so changing only this constant would not move that query.
     */
    private static final String DATABASE_TABLE_ACTION_PROP = "actions_properteis";
    private static final String DATABASE_TABLE_ENFORCED_RESTRICTIONS = "enforced_restrictions";
    private static final String DATABASE_TABLE_ENFORCED_RESTRICTIONS_PROPERTIES = "enforced_restrictions_properties";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs with the
     * stored number as oldVersion; the switch there handles old versions 1 to 5 by falling
     * through, so a new version needs its own case at the end of that chain.
     */
    private static final int DATABASE_VERSION = 6;

    /**
     * Settings rows: name is not unique in the schema, so setItem keeps one row per name by
     * looking the name up before choosing insert or update; timestamp is the text form of
     * java.sql.Timestamp.
     */
    private static final String DATABASE_CREATE_ITEMS = "create table items (_id integer primary key autoincrement, " + "name text not null, value text, timestamp text not null); ";

    /**
     * policy_id is supplied by the server rather than generated, so a second insert with the same
     * id fails on the primary key; queryPolicyTable and getPolicy read these columns by position 0
     * to 4 in exactly this order, with payload_immutableid at position 4.
     */
    private static final String DATABASE_CREATE_POLICY = "create table policy (policy_id integer primary key, name text not null, "
            + "description text not null, revision integer, payload_immutableid text); ";

    /**
     * Policy properties read by position: name is column 1 and value column 2. Because value is
     * not null, setProperties skips properties whose value is null. SQLite checks the FOREIGN KEY
     * clause only when foreign key support is switched on, so syncPolicy removes a policy's
     * property rows itself.
     */
    private static final String DATABASE_CREATE_PROPERTY = "create table policy_property (property_id integer primary key autoincrement, name text not null, value text not null, "
            + "policy_id integer, FOREIGN KEY(policy_id) REFERENCES policy(policy_id)); ";

    private static final String DATABASE_CREATE_SOFTWARE = "create table software (_id integer primary key autoincrement, package_name text not null, app_name text not null, "
            + "version text not null, size integer not null); ";

    private static final String DATABASE_CREATE_LOGS = "create table logs (_id integer primary key autoincrement, " + "name text, value text, timestamp text not null); ";

    /**
     * name is the first column, which getAllNames reads by index 0; the unique constraint rejects
     * a second row with the same name, so setName looks up the row id before choosing insert or
     * update.
     */
    private static final String DATABASE_CREATE_ENFORCED_WIFI_CONFIGS = "create table wifi_configs (name text unique not null, _id integer primary key autoincrement ); ";

    /**
     * Each row pairs a policy id with a revision; setEnforcedPolicy, getEnforcedPolicy and
     * deleteEnforcedPolicy all match on both columns together.
     */
    private static final String DATABASE_CREATE_ENFORCED_POLICIES = "create table enforced_policies (revision integer not null, policy_id integer not null , _id integer primary key autoincrement ); ";

    /**
     * One row per enforced restriction key; the column is named package_name but
     * initEnforcedRestrictionNewTables stores restriction keys such as policy.app.camera in it.
     */
    private static final String DATABASE_CREATE_ENFORCED_RESTRICTION = "create table enforced_restrictions (restriction_id integer primary key autoincrement, package_name text not null); ";

    /**
     * Values grouped by name, with no uniqueness, so one name can carry many values, as the
     * blacklist and whitelist lists saved by saveEnforcedRestrictionProperties do.
     */
    private static final String DATABASE_CREATE_ENFORCED_RESTRICTION_PROPERTIES = "create table enforced_restrictions_properties (property_id integer primary key autoincrement, name text not null, value text not null); ";

    /**
     * The generated _id becomes the action id that getActions returns and that actions_properteis
     * rows point to through action_id.
     */
    private static final String DATABASE_CREATE_ACTION = "create table actions (_id  integer primary key autoincrement ,type integer not null,"
            + "catalog_id text not null,status integer not null); ";

    /**
     * Properties of a queued action, linked to their action by action_id; removeActions deletes
     * these rows before the action row.
     */
    private static final String DATABASE_CREATE_ACTION_PROP = "create table actions_properteis(_id integer primary key autoincrement,action_id integer not null,"
            + "name text not null,value text not null);";

    /**
     * Row-id column shared by items, wifi_configs, enforced_policies, software, actions and the
     * action property table; getNameId, getEnforcedPolicy, getSoftwareId and getActions find it by
     * name through getColumnIndex.
     */
    private static final String KEY_ROWID = "_id";
    private static final String KEY_NAME = "name";
    private static final String KEY_VALUE = "value";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_REVISION = "revision";
    /**
     * A SharedPreferences key, not a column: true means the restriction tables were created by an
     * upgrade and still need to be filled from the stored application restriction policy.
     */
    private static final String KEY_INIT_ENFORCED_RESTRICTION_TABLES = "init_enforced_restriction_tables";

    private static final String KEY_POLICYID = "policy_id";
    private static final String KEY_PAYLOADIMMUTABLEID = "payload_immutableid";
    private static final String KEY_PROPERTYID = "property_id";

    private static final String KEY_PACKAGENAME = "package_name";
    private static final String KEY_APPNAME = "app_name";
    private static final String KEY_VERSION = "version";
    private static final String KEY_SIZE = "size";
    private static final String KEY_RESTRICTION_ID = "restriction_id";

    /**
     * Helper that owns the database file; replaced by initialize and set back to null by close.
     */
    private DatabaseHelper dbHelper;

    /**
     * The handle nearly every method checks before touching the database; null until onCreate, the
     * Context constructor or a successful initialize, and null again after closeDataSource.
     */
    private SQLiteDatabase db;

    private Map<String, String> table;
    private List<SoftwareBean> mSoftwareList;

    private static final String KEY_ACTION_PROFILE_CATALOG_ID = "catalog_id";
    private static final String KEY_ACTION_TYPE = "type";
    private static final String kEY_ACTION_STATUS = "status";
    private static final String KEY_ACTION_PROP_NAME = "name";
    private static final String KEY_ACTION_PROP_VALUE = "value";
    private static final String KEY_ACTION_PROP_ACTION_ID = "action_id";

    private static Logger logger = Logger
            .getLogger(PropertyStoreAPI.class);

    private static long key = 672500071871867936L;

    /**
     * Codes returned by sUriMatcher; query picks the table from them.
     */
    private static final int POLICY = 1;
    private static final int PROPERTY = 2;

    private static final String AUTHORITY = "com.veltatia.android.providers.propertystore";
    /**
     * Observers registered on this content URI are notified after setPolicies updates a policy row
     * and after syncPolicy deletes one.
     */
    private static final Uri POLICY_URI = Uri.parse("content://" + AUTHORITY
            + "/" + DATABASE_TABLE_POLICIES);

    private static final String EXCEPTION_TAG = "EXCEPTION";
    private static final String OK_TAG = "OK";
    /**
     * Built with NO_MATCH, so any URI not registered below matches as -1 and query throws
     * IllegalArgumentException for it.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(AUTHORITY, DATABASE_TABLE_POLICIES, POLICY);
        sUriMatcher.addURI(AUTHORITY, DATABASE_TABLE_PROPERTIES, PROPERTY);
    }

    /**
     * Opens itemsDb at DATABASE_VERSION; SQLiteOpenHelper calls onCreate for a new file and
     * onUpgrade for a file with a lower stored version, on the first getWritableDatabase or
     * getReadableDatabase call. The context is kept so onUpgrade can set the restriction-table
     * preference flag.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        Context mContext;

        DatabaseHelper(Context context) {
            // A null cursor factory makes SQLiteOpenHelper use its default cursors.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
            LogToSD.write(getClass().toString() + " "
                    + LogToSD.getMethodName(2), Integer
                    .toString(DATABASE_VERSION));
        }

        /**
         * Builds all eleven tables in their current form. The statements run in order inside one
         * try, so if one fails the exception is logged and not rethrown, the open still succeeds,
         * and the tables after the failing statement are not created.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            LogToSD.write(getClass().toString() + " "
                    + LogToSD.getMethodName(2), "Enter");
            try {
                db.execSQL(DATABASE_CREATE_ITEMS);
                db.execSQL(DATABASE_CREATE_POLICY);
                db.execSQL(DATABASE_CREATE_PROPERTY);
                db.execSQL(DATABASE_CREATE_LOGS);
                db.execSQL(DATABASE_CREATE_ENFORCED_WIFI_CONFIGS);
                db.execSQL(DATABASE_CREATE_ENFORCED_POLICIES);
                db.execSQL(DATABASE_CREATE_SOFTWARE);
                db.execSQL(DATABASE_CREATE_ACTION);
                db.execSQL(DATABASE_CREATE_ACTION_PROP);
                db.execSQL(DATABASE_CREATE_ENFORCED_RESTRICTION);
                db.execSQL(DATABASE_CREATE_ENFORCED_RESTRICTION_PROPERTIES);
            } catch (Exception e) {
                logger.error(LogToSD.getMethodName(2)
                        + " Unable to create database", e);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LogToSD.write(getClass().toString() + " "
                    + LogToSD.getMethodName(2), "Enter");
            String version = "oldVersion " + Integer.toString(oldVersion)
                    + " newVersion " + Integer.toString(newVersion);
            LogToSD.write(getClass().toString() + " "
                    + LogToSD.getMethodName(2), version);

            // Warning. All the cases but the first, whose onCreate already makes every table,
            // are intended to fall through:
            logger.debug("trying to upgrade db " + newVersion);
            // A call with newVersion not above oldVersion leaves the schema untouched here.
            if (newVersion > oldVersion) {
                // Selects the first step by the stored version and then runs every later step.
                // Example: upgrading from 3 to 6 runs the case 3 ALTER, the case 4 action tables
                // and the case 5 restriction tables plus the flag, then stops at the break.
                switch (oldVersion) {
                    // Base version. New every table
                    case 1:
                        try {
                            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_ITEMS);
                            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_POLICIES);
                            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_PROPERTIES);
                            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_LOG);
                            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_ENFORCED_WIFI_CONFIGS);
                            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_ENFORCED_POLICIES);
                            onCreate(db);
                        } catch (Exception e) {
                            logger.error("Unable to upgrade database", e);
                            LogToSD.write(getClass().toString() + " "
                                    + LogToSD.getMethodName(2), e.toString());
                        }
                        break;
                    // Version 2 lacks only the software table; after adding it control continues
                    // into case 3.
                    case 2:
                        try {
                        db.execSQL(DATABASE_CREATE_SOFTWARE);
                        } catch (Exception e) {
                            logger.error("Unable to upgrade database (add software table)", e);
                        }
                    case 3:
                        // Adds the immutable id as the fifth policy column, the position
                        // queryPolicyTable and getPolicy read as column 4.
                        try {
                            String addColumn = "ALTER TABLE " + DATABASE_TABLE_POLICIES
                                    + " ADD COLUMN " 
                                    + KEY_PAYLOADIMMUTABLEID + " TEXT;";
                            db.execSQL(addColumn);
                        } catch (Exception e) {
                            logger.error("Unable to upgrade database to add " +
                            		"payload immutable id to policy table", e);
                        }
                    case 4:
                        // Unlike the earlier steps these statements are not wrapped in try, so an
                        // SQL error here leaves onUpgrade with an exception and the open fails.
                        db.execSQL(DATABASE_CREATE_ACTION);
                        db.execSQL(DATABASE_CREATE_ACTION_PROP);
                    case 5:
                        // The restriction tables start empty on an upgraded install; the flag set
                        // on the next line records that they still need filling, which
                        // initEnforcedRestrictionNewTables does and
                        // getInitEnforcedRestrictionTables reports.
                        db.execSQL(DATABASE_CREATE_ENFORCED_RESTRICTION);
                        db.execSQL(DATABASE_CREATE_ENFORCED_RESTRICTION_PROPERTIES);
                        // The helper is a static nested class, so it reaches the outer static
                        // method through the class name and supplies the context it saved at
                        // construction.
                        PropertyStoreAPI.setInitEnforcedRestrictionTables(mContext, true);
                        break;
                    // Any other stored version, such as 0 or a number above 5, drops nine tables
                    // and recreates everything through onCreate; the two restriction tables are
                    // not in this drop list.
                    default:
                        try {
                            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_ITEMS);
                            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_POLICIES);
                            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_PROPERTIES);
                            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_LOG);
                            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_ENFORCED_WIFI_CONFIGS);
                            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_ENFORCED_POLICIES);
                            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_SOFTWARE);
                            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_ACTION);
                            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_ACTION_PROP);
                            onCreate(db);
                        } catch (Exception e) {
                            logger.error("Unable to upgrade database", e);
                            LogToSD.write(getClass().toString() + " "
                                    + LogToSD.getMethodName(2), e.toString());
                        }
                }
            }
        }
    }

    /**
     * The constructor Android uses when it instantiates the provider; db stays null until onCreate
     * runs.
     */
    public PropertyStoreAPI() {
        table = new HashMap<String, String>();
    }

    /**
     * Opens the database right away; getWritableDatabase may throw if the file cannot be opened,
     * and the exception propagates to the caller.
     */
    public PropertyStoreAPI(Context newContext) {
        dbHelper = new DatabaseHelper(newContext);
        db = dbHelper.getWritableDatabase();

    }

    /**
     * Returns true at once when a handle is already open. Otherwise it builds a new helper and
     * tries to open it, logging any failure, and returns false when no handle results, so callers
     * can check the return before using the store.
     */
    @Deprecated
    public boolean initialize(Context context) throws SQLException {
        if (db != null) {
            return true;
        } else {
            dbHelper = new DatabaseHelper(context);

            boolean success = false;

            try {
                db = dbHelper.getWritableDatabase();
            } catch (Exception e) {
                logger.error(e);
            }

            if (db != null) {
                success = true;
            }

            return success;
        }

    }

    /**
     * After this call db and dbHelper are null, so the store methods that check db return their
     * empty defaults until the store is opened again; close dereferences both fields, so it
     * expects an open handle.
     */
    public void closeDataSource() {
        close();
    }

    private void close() {
        db.close();
        dbHelper.close();
        db = null;
        dbHelper = null;
    }

    private void deleteAll() {
        // LIKE '%' matches every non-null name, and name is declared not null, so this clears the
        // whole items table.
        db.delete(DATABASE_TABLE_ITEMS, KEY_NAME + " LIKE '%'", null);
    }

    @Deprecated
    public List<Property> getAll(String like) {

        Cursor cur = null;
        List<Property> result = new ArrayList<Property>();
        if (db != null) {
            String query = "SELECT DISTINCT " + KEY_NAME + ", " + KEY_VALUE + " FROM "
                    + DATABASE_TABLE_ITEMS + " where " + KEY_NAME
                    + " LIKE ? order by " + KEY_ROWID + " asc";
            cur = db.rawQuery(query, new String[] { like });

            if (cur.moveToFirst()) {

                do {
                    result.add(new Property(cur.getString(0), cur.getString(1)));
                } while (cur.moveToNext());

            }

            if (cur != null && !cur.isClosed()) {
                cur.close();
            }

        }

        return result;

    }

    /**
     * Returns the value of the first row with this exact name, or null when there is none, when
     * the stored value is null, when db is null or when the query fails; callers cannot tell these
     * cases apart.
     */
    public String getItem(String name) {
        Cursor cur = null;
        String value = null;
        if (db != null) {
            String query = "SELECT " + KEY_VALUE + " FROM "
                    + DATABASE_TABLE_ITEMS + " WHERE " + KEY_NAME + " = ?";
            try {
                cur = db.rawQuery(query, new String[] { name });
                if (cur.moveToFirst()) {
                    value = cur.getString(0);
                }

                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            } catch (Exception e) {
                logger.error(LogToSD.getMethodName(2)
                        + " Unable to query database", e);
            }
        }
        return value;
    }

    /**
     * Inserts or updates by name through getItem. The result comes from response: insert returns
     * the new row id or -1, update returns the number of rows changed. Example: a new name
     * inserted as row 7 gives true, an existing name updated in one row gives true, and a closed
     * store leaves response at 0 and gives false.
     */
    public boolean setItem(String name, String value) {
        boolean result = true;

        long response = 0l;
        if (db != null) {
            ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_NAME, name);
            initialValues.put(KEY_VALUE, value);
            // Each write records the current time in the Timestamp text form yyyy-mm-dd
            // hh:mm:ss.fffffffff.
            initialValues.put(KEY_TIMESTAMP, new Timestamp(System
                    .currentTimeMillis()).toString());

            try {

                if (getItem(name) == null) {
                    response = db.insert(DATABASE_TABLE_ITEMS, null,
                            initialValues);

                } else {
                    response = db.update(DATABASE_TABLE_ITEMS, initialValues,
                            KEY_NAME + "=?", new String[] { name });
                }

            } catch (Exception e) {
                logger.error("Unable to insert/update record", e);
            }
        }

        if (response <= 0) {
            result = false;
        }

        return result;
    }

    /**
     * True when at least one row with that name was removed; unlike setItem this method does not
     * check db first.
     */
    public boolean deleteItem(String name) {
        int rows = db.delete(DATABASE_TABLE_ITEMS, KEY_NAME + " = ?",
                new String[] { name });

        return (rows > 0);
    }

    /**
     * Loads every stored policy with its properties through queryPolicyTable.
     */
    public List<IPolicy> getAllPolicies() {
        String query = "SELECT * FROM " + DATABASE_TABLE_POLICIES;
        return this.queryPolicyTable(query, null);
    }

    /**
     * Filters on the description column, which holds the policy type, for example Software or File
     * as compared elsewhere in this class.
     */
    public List<IPolicy> getPolicies(String policyType) {
        String query = "SELECT * FROM " + DATABASE_TABLE_POLICIES + " WHERE "
                + KEY_DESCRIPTION + "=?";
        return this.queryPolicyTable(query, new String[] { policyType });
    }

     /**
      * Delegates with a null delimiter, which the two-argument form turns into an empty string, so
      * each row's columns are joined with nothing between them.
      */
     public List<String> queryPolicies(String query)
     {
       return queryPolicies(query, null);
     }

    /**
     * Runs the given query and returns every row with its columns joined by delim.
     */
     public List<String> queryPolicies(String query, String delim)
     {
       // The list stays null, not empty, when db or query is null, when the query returns no rows
       // or when it fails before the first row.
       List<String> theList = null;
        if (db != null && query != null) 
        {
          if (delim == null )
          {
            delim = new String("");
          }
          try {
            // The caller's SQL runs unchanged and without bound arguments.
            Cursor cur = db.rawQuery(query, null);
            if (cur.moveToFirst())
            {
              theList = new ArrayList<String>();
              String Row;
              while (!cur.isAfterLast())
              {
                // Columns are joined in select order; a null column becomes the text null through
                // string concatenation. Example: a row (5, Wifi) with delimiter | becomes 5|Wifi.
                Row = cur.getString(0);
                for (int i = 1; i<cur.getColumnCount(); i++)
                {
                  Row += delim;
                  Row += cur.getString(i);
                }
                // Advancing before adding is harmless because the row text is already built.
                cur.moveToNext();
                theList.add(Row);
              }                           
            }
            cur.close();
          } 
          catch (Exception e) 
          {
            logger.error(e);
          }

        }
        return theList;
     }

    /**
     * For each policy row, runs a second query for that policy's properties and builds a Policy
     * with the constructor order id, name, revision, description, properties, immutable id, so
     * column 3 is passed before column 2. Returns null when db is null and an empty list when no
     * row matches; on an exception, such as a non-numeric revision, it logs and returns the
     * policies built so far.
     */
    private List<IPolicy> queryPolicyTable(String query, String[] selectionArgs) {
        Cursor propCursor = null;
        Cursor cur = null;
        List<IPolicy> policies = null;
        if (db != null) {
            policies = new ArrayList<IPolicy>();
            try {
                cur = db.rawQuery(query, selectionArgs);
                if (cur.moveToFirst()) {
                    while (!cur.isAfterLast()) {
                        List<Property> properties = new ArrayList<Property>();

                        // The id is parsed to an int and appended as a number, so no argument
                        // binding is needed for this query.
                        String propQuery = "SELECT * FROM "
                                + DATABASE_TABLE_PROPERTIES + " WHERE "
                                + KEY_POLICYID + "="
                                + Integer.parseInt(cur.getString(0));
                        propCursor = db.rawQuery(propQuery, null);

                        if (propCursor.moveToFirst()) {
                            while (!propCursor.isAfterLast()) {
                                String propName = propCursor.getString(1);
                                String propValue = propCursor.getString(2);

                                Property property = new Property(propName,
                                        propValue);
                                properties.add(property);
                                propCursor.moveToNext();
                            }
                        }
                        // Each policy's property cursor is closed before the next row is read.
                        if (propCursor != null && !propCursor.isClosed()) {
                            propCursor.close();
                        }

                        Policy p = new Policy(Integer.parseInt(cur
                                .getString(0)), cur.getString(1), Integer
                                .parseInt(cur.getString(3)), cur.getString(2),
                                properties, cur.getString(4));
                        policies.add(p);
                        cur.moveToNext();
                    }
                }

                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            } catch (Exception e) {
                logger.error(LogToSD.getMethodName(2)
                        + " Unable to query database", e);
            }
        }
        return policies;

    }

    /**
     * Reads one policy and its properties the same way queryPolicyTable does; returns null when no
     * row has the id or the query fails. This method does not check db before querying.
     */
    private Policy getPolicy(int id) {
        Cursor propCursor = null;
        Cursor cur = null;
        Policy result = null;
        String policyQuery = "SELECT * FROM " + DATABASE_TABLE_POLICIES
                + " WHERE " + KEY_POLICYID + "=" + id;

        try {
            cur = db.rawQuery(policyQuery, null);
            if (cur.moveToFirst()) {
                List<Property> properties = new ArrayList<Property>();

                String propQuery = "SELECT * FROM "
                        + DATABASE_TABLE_PROPERTIES + " WHERE " + KEY_POLICYID
                        + "=" + Integer.parseInt(cur.getString(0));
                propCursor = db.rawQuery(propQuery, null);

                if (propCursor.moveToFirst()) {
                    while (!propCursor.isAfterLast()) {
                        String propName = propCursor.getString(1);
                        String propValue = propCursor.getString(2);
                        Property property = new Property(propName, propValue);
                        properties.add(property);
                        propCursor.moveToNext();
                    }
                }
                if (propCursor != null && !propCursor.isClosed()) {
                    propCursor.close();
                }

                result = new Policy(Integer.parseInt(cur.getString(0)),
                        cur.getString(1), Integer.parseInt(cur.getString(3)),
                        cur.getString(2), properties, cur.getString(4));
            }
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }

        } catch (Exception e) {
            logger.error(LogToSD.getMethodName(2)
                    + " Unable to query database", e);
        }

        return result;

    }

    /**
     * Upserts each incoming policy and its properties, then reconciles the stored set once through
     * syncPolicy. The returned value reflects only the last policy handled: true for an unchanged
     * existing policy, otherwise the setProperties result for that policy. Returns false for a
     * null list or a closed store.
     */
    public boolean setPolicies(List<IPolicy> policies) {
        List<Property> properties = null;

        boolean result = false;
        if (db != null && policies != null) {

            Iterator<IPolicy> iterator = policies.iterator();
            while (iterator.hasNext()) {

                IPolicy currentPolicy = iterator.next();
                int policyId = currentPolicy.getId();
                int policyRevision = currentPolicy.getRevision();
                String policyName = currentPolicy.getName();
                String policyDescription = currentPolicy.getDescription();
                String policyPayloadImmutableId = currentPolicy.getImmutableId();
                // Existence is decided by policyExist, which looks Software policies up by
                // immutable id instead of policy id.
                boolean bPolicyExist = policyExist(currentPolicy);
                if (bPolicyExist) {
                    // An existing policy is rewritten only when shouldUpdatePolicy finds a stored
                    // row with the same id that differs from the incoming one; otherwise its row
                    // and properties are left as they are.
                    boolean bUpdate = shouldUpdatePolicy(currentPolicy);
                    if (bUpdate) {
                        ContentValues initialValues = new ContentValues();
                        initialValues.put(KEY_POLICYID, policyId);
                        initialValues.put(KEY_NAME, policyName);
                        initialValues.put(KEY_DESCRIPTION, policyDescription);
                        initialValues.put(KEY_REVISION, policyRevision);
                        initialValues.put(KEY_PAYLOADIMMUTABLEID, policyPayloadImmutableId);
                        String constraint = KEY_POLICYID + "=" + policyId;
                        try {
                            db.update(DATABASE_TABLE_POLICIES, initialValues,
                                    constraint, null);
                            logger.debug("Policy " + policyId + " " + policyName
                                    + " Updated in Store");
                            // Observers of POLICY_URI are notified through the application
                            // context's content resolver that APIFactory supplies.
                            ContentResolver cr = APIFactory.getApplicationContext()
                                    .getContentResolver();
                            cr.notifyChange(POLICY_URI, null);
                        } catch (Exception e) {
                            logger.error(LogToSD.getMethodName(2)
                                    + " Unable to query database", e);
                        }

                        // After an update, every incoming property is written again through
                        // setProperties for this policy id.
                        properties = currentPolicy.getProperties();
                        result = setProperties(policyId, properties);
                    } else {
                        result = true;
                    }
                } else {
                    ContentValues initialValues = new ContentValues();
                    initialValues.put(KEY_POLICYID, policyId);
                    initialValues.put(KEY_NAME, policyName);
                    initialValues.put(KEY_DESCRIPTION, policyDescription);
                    initialValues.put(KEY_REVISION, policyRevision);
                    initialValues.put(KEY_PAYLOADIMMUTABLEID, policyPayloadImmutableId);

                    try {
                        // only write os update policy to database when main storage exist 
                        if (!"OS Update".equals(policyDescription) || (FlavorHelper.supportsOSUpdate() && Environment.getExternalStorageState()
                                        .equals(Environment.MEDIA_MOUNTED))) {
                            db.insert(DATABASE_TABLE_POLICIES, null,
                                    initialValues);
                            logger.debug("Policy " + policyId +" "+ policyName +
                                        " created in Store");
                        }
                    } catch (Exception e) {
                        logger.error(LogToSD.getMethodName(2)
                                + " Unable to query database", e);
                    }
                    // The properties are written even when the OS Update insert above was skipped,
                    // with prop.enforced set to false added to the properties of every policy
                    // stored as new.
                    properties = currentPolicy.getProperties();
                    Property prop = new Property(
                            "prop.enforced",
                            "false");
                    properties.add(prop);
                    result = setProperties(policyId, properties);
                }

            }// while
            // Runs after the loop so the policies inserted above are already in the table and
            // match themselves by id inside syncPolicy.
            syncPolicy(policies);

        }// if
        return result;
    }

    /**
     * Reads the EMDK_ENABLED item through the factory's store; only the exact text true gives
     * true. Any other value, including a missing item, also writes the fixed error code to the
     * osupdate.status.errorcode item as a side effect.
     */
    public static boolean isSupportEMDK(){
        boolean result =false;
        String isEmdk = APIFactory.getPropertyStoreApi().getItem("EMDK_ENABLED");
        // when item is not set isEmdk will be null
        if (isEmdk != null && "true".equals(isEmdk)){
            result = true;
        }else{
            APIFactory.getPropertyStoreApi().setItem("osupdate.status.errorcode", "009");
        }
        return result;
    }
    
    /**
     * Looks a policy up by its id, except a Software policy, which is looked up by immutable id. A
     * Software policy whose payload type is manifestUrl also needs the stored package id to equal
     * the incoming one. Example: stored immutable id A with package x and an incoming policy with
     * id A and package y gives false, so setPolicies treats it as new.
     */
    private boolean policyExist(IPolicy p) {
        boolean result = false;

        if (db != null && p != null) {
            String policyQuery = "SELECT * FROM " + DATABASE_TABLE_POLICIES
                    + " WHERE " + KEY_POLICYID + " = " + p.getId();
            String[] policyArgs = null;
            // If it is a enterprise software policy, query by IID
            
            if ("Software".equals(p.getDescription())) {
                policyQuery = "SELECT " + KEY_POLICYID + " FROM "
                    + DATABASE_TABLE_POLICIES + " WHERE "
                    +  KEY_PAYLOADIMMUTABLEID + " = ?";
                // String.valueOf turns a null immutable id into the text null before binding.
                policyArgs = new String[] { String.valueOf(p.getImmutableId()) };
            }
            try {
                Cursor cur = db.rawQuery(policyQuery, policyArgs);
                if (cur.moveToFirst()) {
                    result = true;
                    if ("Software".equals(p.getDescription()) &&
                            "manifestUrl".equals
                            (p.getProperty(SoftwarePolicyEnforcement.PAYLOAD_APP_TYPE).getValue())) {
                        String oldPkId = p.getProperty(SoftwarePolicyEnforcement.PACKAGE_ID).getValue();
                        // For the Software query the only selected column is policy_id, so index 0
                        // is the stored policy's id, which may differ from the incoming id.
                        int policyId = cur.getInt(0);
                        Property dbId = getProperty(SoftwarePolicyEnforcement.PACKAGE_ID, policyId);
                        if (dbId == null || oldPkId == null || !oldPkId.equals(dbId.getValue())) {
                           result = false;
                        }
                    }
                }

                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            } catch (Exception e) {
                logger.error(LogToSD.getMethodName(2)
                        + " Unable to query database", e);
            }
        }

        return result;
    }

    /**
     * True only when a stored row with the same id exists and Policy.equals reports it different.
     * A Software policy that policyExist matched by immutable id under a different policy id finds
     * no row here, so setPolicies treats it as unchanged.
     */
    private boolean shouldUpdatePolicy(IPolicy p) {
        boolean result = false;

        if (p != null) {
            Policy leftP = this.getPolicy(p.getId());
            if (leftP != null) {
                if (!leftP.equals(p)) {
                    result = true;
                }
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * Empties the policy table only; property rows are left in place.
     */
    private boolean deleteAllPolicies() {
        boolean result = false;

        if (db != null) {
            try {
                db.delete(DATABASE_TABLE_POLICIES, null, null);
                result = true;
            } catch (Exception e) {
                logger.error(LogToSD.getMethodName(2)
                        + " Unable to query database", e);
            }
        }

        return result;
    }

    /**
     * Writes each property of one policy; policyId 0 or a null list writes nothing. Properties
     * with a null value are skipped in both paths, because the value column is not null. Returns
     * true if at least one update or insert ran without an exception. Example: two properties, one
     * existing and one new, both non-null, give one update and one insert and true.
     */
    private boolean setProperties(int policyId, List<Property> properties) {
        boolean result = false;

        // Create property

        if (db != null && policyId != 0 && properties != null) {

            for (int j = 0; j < properties.size(); j++) {
                Property currentProperty = properties.get(j);
                String propertyName = currentProperty.getName();
                String propertyValue = currentProperty.getValue();

                boolean bPropertyExist = propertyExist(currentProperty,
                        policyId);
                if (bPropertyExist) {

                    if (propertyValue != null) {
                        // The text anyType is stored as an empty string, but only when an existing
                        // property is rewritten; new properties are inserted with the value as
                        // given.
                        if (propertyValue.equals("anyType")) {
                            propertyValue = "";
                        }
                        boolean bUpdate = shouldUpdateProperty(currentProperty,
                                policyId);

                        if (bUpdate) {
                            ContentValues initialPropertyValues = new ContentValues();
                            initialPropertyValues.put(KEY_NAME, propertyName);
                            initialPropertyValues.put(KEY_VALUE, propertyValue);
                            initialPropertyValues.put(KEY_POLICYID, policyId);
                            // The name is bound as an argument while the numeric policy id is
                            // appended to the clause.
                            String constraint = KEY_NAME + "=? AND " + KEY_POLICYID + "=" + policyId;

                            try {
                                db.update(DATABASE_TABLE_PROPERTIES,
                                        initialPropertyValues, constraint, new String[] { propertyName });
                                result = true;
                            } catch (Exception e) {
                                logger.error(LogToSD.getMethodName(2)
                                        + " Unable to query database", e);
                            }
                        }

                    }

                } else {
                    if (propertyValue != null) {

                        ContentValues initialPropertyValues = new ContentValues();
                        initialPropertyValues.put(KEY_NAME, propertyName);
                        initialPropertyValues.put(KEY_VALUE, propertyValue);
                        initialPropertyValues.put(KEY_POLICYID, policyId);

                        try {
                            db.insert(DATABASE_TABLE_PROPERTIES, null,
                                    initialPropertyValues);
                            result = true;
                        } catch (Exception e) {
                            logger.error(LogToSD.getMethodName(2)
                                    + " Unable to query database", e);
                        }
                    }

                }

            }

        }

        return result;
    }

    /**
     * Upserts a single property for a policy. True only when the update changed at least one row
     * or the insert returned a row id; SQLiteDatabase.insert reports a failed insert as -1 rather
     * than throwing, so a null value rejected by the not-null column also gives false. No anyType
     * conversion happens here.
     */
    public boolean setProperty(Property property, int id) {
        boolean result = false;

        if (db != null && property != null) {
            // Check if the property already exists
            Property temp = getProperty(property.getName(), id);
            if (temp != null) {
                boolean bUpdate = shouldUpdateProperty(property, id);
                if (bUpdate) {

                    ContentValues initialPropertyValues = new ContentValues();
                    initialPropertyValues.put(KEY_NAME, property.getName());
                    initialPropertyValues.put(KEY_VALUE, property.getValue());
                    initialPropertyValues.put(KEY_POLICYID, id);
                    String constraint = KEY_NAME + "=? AND " + KEY_POLICYID + "=" + id;

                    try {
                        int updateResult = db.update(DATABASE_TABLE_PROPERTIES,
                                initialPropertyValues, constraint, new String[] { property.getName() });

                        if (updateResult > 0) {
                            result = true;
                        }
                    } catch (Exception e) {
                        logger.error(LogToSD.getMethodName(2)
                                + " Unable to query database", e);
                    }

                }

            } else {
                // INSERT NEW ONE
                ContentValues initialPropertyValues = new ContentValues();
                initialPropertyValues.put(KEY_NAME, property.getName());
                initialPropertyValues.put(KEY_VALUE, property.getValue());
                initialPropertyValues.put(KEY_POLICYID, id);

                try {
                    Long insertResult = db.insert(DATABASE_TABLE_PROPERTIES,
                            null, initialPropertyValues);
                    if (insertResult != -1) {
                        result = true;
                    }
                } catch (Exception e) {
                    logger.error(LogToSD.getMethodName(2)
                            + " Unable to query database", e);
                }

            }

        }

        return result;
    }

    /**
     * True when a row with this name exists for the policy id; false when db is null or the query
     * fails.
     */
    private boolean propertyExist(Property p, int policyId) {
        boolean result = false;

        String name = p.getName();
        if (db != null && p != null) {
            String query = "SELECT * FROM " + DATABASE_TABLE_PROPERTIES
                    + " WHERE " + KEY_NAME + "=? AND "
                    + KEY_POLICYID + "=" + policyId;

            Cursor cur = null;

            try {
                cur = db.rawQuery(query, new String[] { name });

                if (cur.moveToFirst()) {
                    result = true;
                }

                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            } catch (Exception e) {
                logger.error(LogToSD.getMethodName(2)
                        + " Unable to query database", e);
            }

        }

        return result;

    }

    /**
     * Returns the first property with this name for the policy, or null when none exists, when
     * name is null, when policyId is 0 or when the query fails. This method does not check db
     * before querying.
     */
    public Property getProperty(String name, int policyId) {

        Property result = null;

        if (name != null && policyId != 0) {
            // Construct query to get value
            String query = "SELECT * FROM " + DATABASE_TABLE_PROPERTIES
                    + " WHERE " + KEY_NAME + "=? AND "
                    + KEY_POLICYID + "=" + policyId;

            Cursor cur = null;

            try {
                cur = db.rawQuery(query, new String[] { name });

                if (cur.moveToFirst()) {

                    String pName = cur.getString(1);
                    String pValue = cur.getString(2);
                    result = new Property(pName, pValue);

                }

                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            } catch (Exception e) {
                logger.error(LogToSD.getMethodName(2)
                        + " Unable to query database", e);
            }

        }

        return result;

    }

    /**
     * With a non-null property and a non-zero policy id every branch sets true, so this returns
     * true in those cases and false otherwise; setProperties and setProperty therefore rewrite
     * every existing property they are given.
     */
    private boolean shouldUpdateProperty(Property p, int policyId) {
        boolean result = false;
        if (p != null && policyId != 0) {

            Property leftP = this.getProperty(p.getName(), policyId);
            if (leftP != null) {
                result = true;
                if (!leftP.equals(p)) {
                    result = true;
                }
            } else {
                result = true;
            }

        }
        return result;
    }

    /**
     * Removes the property rows of every policy but leaves the policy table as it is.
     */
    public boolean deleteAllProperties() {
        boolean result = false;

        if (db != null) {

            try {
                db.delete(DATABASE_TABLE_PROPERTIES, null, null);
                result = true;
            } catch (Exception e) {
                logger.error(LogToSD.getMethodName(2)
                        + " Unable to query database", e);
            }

        }
        return result;
    }

    
    /**
     * The test syncPolicy uses to tell enterprise software, a Software policy whose payload type
     * property is manifestUrl, from other software policies; a missing type property gives false.
     */
    public static boolean isEnterpriseSoftwarePolicy(IPolicy p) {
        boolean result = false;
        if (p != null && "Software".equals(p.getDescription())) {
            Property prop = p.getProperty(SoftwarePolicyEnforcement.PAYLOAD_APP_TYPE);
            if (prop != null && "manifestUrl".equals(prop.getValue())) {
                result = true;
            }
        }
        
        return result;
    }
    // Check the archived policies (policies from the existing DB and
    // if the policy exist in the new policy set then no delete
    // if the policy doesn't exist in the new policy set then delete
    // the archived policies
    private void syncPolicy(List<IPolicy> currentPolicies) {
        
        // Stored policies are read after setPolicies wrote the incoming ones, so each incoming
        // policy also appears here and is kept by its id match. For every other stored policy the
        // inner loop looks for an incoming policy with the same id, package id or immutable id,
        // then the two blocks after the loop delete what matched nothing.
        List<IPolicy> archivedPolicies = this.getAllPolicies();
        boolean find = false;
        if (archivedPolicies != null && currentPolicies != null) {
            for (IPolicy archivedPolicy : archivedPolicies) {
                // Both flags are reset for each stored policy; delete starts true, so a stored
                // policy that matches no incoming one is removed.
                find = false;
                boolean delete = true;
                IPolicy policyWithSameIID = null;
                String archIID = archivedPolicy.getImmutableId();
                int id = archivedPolicy.getId();
                String oldPkId = null;
                String oldVersion = null;
                String oldUrl = null;
                // For stored enterprise software, the package id, version and URL are captured for
                // the comparisons below; for every other stored policy these stay null.
                if ("Software"
                        .equals(archivedPolicy.getDescription())) {
                    String oldType = archivedPolicy.getProperty(SoftwarePolicyEnforcement.PAYLOAD_APP_TYPE)
                    .getValue();
                    if (oldType.equals("manifestUrl")) {
                        oldPkId = archivedPolicy.getProperty(SoftwarePolicyEnforcement.PACKAGE_ID)
                                .getValue();
                        oldVersion = archivedPolicy.getProperty(SoftwarePolicyEnforcement.PACKAGE_VERSION)
                                .getValue();
                        oldUrl = archivedPolicy.getProperty(
                                SoftwarePolicyEnforcement.URL).getValue();
                    }
                }
                
                for (IPolicy currentPolicy : currentPolicies) {
                    int pId = currentPolicy.getId();
                    // A matching id keeps the stored policy. For a Software policy the last
                    // revision is carried onto the incoming policy, falling back to the stored
                    // revision number when no last-revision property exists yet, and the search
                    // stops.
                    if (id == pId) {
                        find = true;
                        delete = false;
                        if ("Software"
                                .equals(currentPolicy.getDescription())) {

                            Property pLastVersion = archivedPolicy
                                    .getProperty(SoftwarePolicyEnforcement.PAYLOAD_APP_LAST_REVISION);
                            if (pLastVersion == null) {
                                String rversion = String.valueOf(archivedPolicy
                                        .getRevision());
                                pLastVersion = new Property(
                                        SoftwarePolicyEnforcement.PAYLOAD_APP_LAST_REVISION,
                                        rversion);
                            }
                            APIFactory.getPolicyApi().updateProperty(
                                    pLastVersion, currentPolicy.getId());
                        }
                        break;
                    }
                    
                    // for enterprise software, if package id is difference then delete.
                    if ("Software"
                            .equals(currentPolicy.getDescription())) {
                        String newType = currentPolicy.getProperty(
                                SoftwarePolicyEnforcement.PAYLOAD_APP_TYPE).getValue();
                        if (newType.equals("manifestUrl")) {
                            if (!currentPolicy
                                    .getProperty(
                                            SoftwarePolicyEnforcement.PACKAGE_ID)
                                            .getValue().equals(oldPkId)) {
                                if (archIID != null && archIID.equals(currentPolicy.getImmutableId())) {
                                    delete = true;
                                    break;
                                }
                            } else {
                                delete = false;
                                if (archIID != null && archIID.equals(
                                        currentPolicy.getImmutableId())) {
                                    find = true;
                                }
                                logger.debug("Policy " + currentPolicy.getId() 
                                        + " " + currentPolicy.getName() 
                                        + " exist in server.no need to delete."+ find);
                            }
                        }
                    }
                    // for iid package, if iid is same but package version,url are same then not delete
                    if (archIID != null && archIID.trim().length() > 0) {

                        if (archIID.equals(currentPolicy.getImmutableId())) {

                            boolean updateVersion = false;
                            if ("Software"
                                    .equals(currentPolicy.getDescription())) {
                                // keep the policy when version is unchanged and url is unchanged or app is installed
                                String version = currentPolicy.getProperty(
                                        SoftwarePolicyEnforcement.PACKAGE_VERSION)
                                        .getValue();
                                String url = currentPolicy.getProperty(
                                        SoftwarePolicyEnforcement.URL).getValue();
                                String newPkId = currentPolicy.getProperty(
                                        SoftwarePolicyEnforcement.PACKAGE_ID).getValue();
                                // A Software policy is kept unchanged when the version is the same
                                // and either the URL is the same or the package is already
                                // installed. Example: version 2 against stored version 2 with a
                                // new URL but the app installed keeps the stored policy.
                                if (version.equals(oldVersion)
                                        && (url.equals(oldUrl) || 
                                        SoftwarePolicyEnforcement.isAppInstalled(APIFactory.getApplicationContext(), newPkId))) {
                                    logger.debug("Policy " + currentPolicy.getId() 
                                            + " " + currentPolicy.getName() 
                                            + " has same version.no need to delete.");
                                    delete = false;
                                    break;
                                }
                                // Only enterprise software asks setAgentOnlyProperties to copy the
                                // new version and URL back onto the stored policy id.
                                if (isEnterpriseSoftwarePolicy(currentPolicy)) {
                                    updateVersion = true;
                                }
                            }
                            // Remembered so shouldUnenforcePolicy can compare the stored policy
                            // with the policy that replaces it; it stays null when nothing
                            // replaced it.
                            policyWithSameIID = currentPolicy;

                            // copy the agent-only properties between the archived and the new policy
                             setAgentOnlyProperties( archivedPolicy,
                             currentPolicy, updateVersion);
                            break;
                        }
                    }
                }
                // Removes the rows of a stored policy marked for deletion, or of a stored Software
                // policy for which find ended false. In the second case delete can be false, so
                // such a policy is removed without the unenforce step below.
                if (delete || (!find && "Software"
                .equals(archivedPolicy.getDescription()))) {
                    String whereClause = KEY_POLICYID + "=" + archivedPolicy.getId();
                    db.delete(DATABASE_TABLE_POLICIES,
                                whereClause, null);
                    db.delete(DATABASE_TABLE_PROPERTIES,
                            whereClause, null);
                    ContentResolver cr = APIFactory.getApplicationContext()
                            .getContentResolver();
                    cr.notifyChange(POLICY_URI, null);
                    logger.debug("Policy " + archivedPolicy.getId()
                                + " " + archivedPolicy.getName() + " deleted");
                    
                }         
                // Runs only for policies marked delete; after removing the rows it asks
                // shouldUnenforcePolicy whether enforcement must be undone as well.
                if (delete) {

                    try {
                        String whereClause = KEY_POLICYID + "=" + archivedPolicy.getId();
                        db.delete(DATABASE_TABLE_POLICIES,
                                    whereClause, null);
                        db.delete(DATABASE_TABLE_PROPERTIES,
                                whereClause, null);
                        ContentResolver cr = APIFactory.getApplicationContext()
                                .getContentResolver();
                        cr.notifyChange(POLICY_URI, null);
                        logger.debug("Policy " + archivedPolicy.getId()
                                    + " " + archivedPolicy.getName() + " deleted");
                        if (shouldUnenforcePolicy(archivedPolicy, policyWithSameIID)) {

                            // first remove from store, then unenforce it
                            APIFactory.getPolicyEnforcement().unEnforcePolicy(archivedPolicy);
                            logger.debug("Policy " + archivedPolicy.getId()
                                    + " " + archivedPolicy.getName() + " unEnforced");

                        }
                    } catch (Exception e) {
                        logger.error(LogToSD.getMethodName(2)
                                + " Unable to query database", e);
                    }
                }
            }
        }
    }

    /**
     * Decides whether removing a stored policy also undoes its enforcement. No replacement gives
     * true and an unchanged revision gives false. A changed revision depends on the type: Software
     * checks package id or URL, Passcode Policy, File and OS Update give false, and every other
     * type gives true. Example: an Exchange Account policy going from revision 3 to 4 gives true.
     */
    private boolean shouldUnenforcePolicy(IPolicy oldPolicy, IPolicy newPolicy) {
        boolean shouldUnenforce = false;
        if (newPolicy == null) {
            // policy is deleted
            shouldUnenforce = true;

        } else {
            // The revisions are boxed as Integer and compared with equals, so values outside the
            // small Integer cache still compare by value.
            Integer oldRev = oldPolicy.getRevision();
            Integer newRev = newPolicy.getRevision();
            // if revision is not changed, don't unenforce the policy

            if (!oldRev.equals(newRev)) {

                String policyType = newPolicy.getDescription();

                if (policyType.equals("Software")) {
                    // Check that package name and url are the same
                    // If the package name is different then unenforce

                    String packageId = "";
                    String newPackageId = "";
                    String url = "";
                    String newUrl = "";
                    Property prop;
                    
                    prop = oldPolicy.getProperty(SoftwarePolicyEnforcement.PAYLOAD_APP_TYPE);
                    if (prop.getValue().equals("manifestUrl")) {
                        prop = oldPolicy.getProperty(SoftwarePolicyEnforcement.PACKAGE_ID);
                         if (prop != null) {
                             packageId = prop.getValue();
                         }
                         prop = newPolicy.getProperty(SoftwarePolicyEnforcement.PACKAGE_ID);
                         if (prop != null) {
                             newPackageId = prop.getValue();
                         }
                         // For enterprise software a new package id means the old app must be
                         // unenforced; the same package already installed needs no unenforce and
                         // returns before the revision is recorded.
                         if (!packageId.equals(newPackageId)) {
                            shouldUnenforce = true;
                            return shouldUnenforce;
                         } else {
                             // if apps are already installed, no need unenforce
                             if (SoftwarePolicyEnforcement.isAppInstalled(APIFactory.getApplicationContext(), newPackageId)) {
                                 shouldUnenforce = false;
                                 return shouldUnenforce;
                             }
                         } 
                    } else {
                        // check url
                        prop = oldPolicy.getProperty(SoftwarePolicyEnforcement.URL);
                        if (prop != null) {
                            url = prop.getValue();
                        }
                        prop = newPolicy.getProperty(SoftwarePolicyEnforcement.URL);
                        if (prop != null) {
                            newUrl = prop.getValue();
                        }
                        // Other Software policies are unenforced when the download URL changed.
                        if (!url.equals(newUrl)) {
                           shouldUnenforce = true;
                           return shouldUnenforce;
                        }
                    }
                    
                   
                    // record the new revision as the last revision
                    Property pLastRev = new Property(
                            SoftwarePolicyEnforcement.PAYLOAD_APP_LAST_REVISION,
                            String.valueOf(newRev));
                    // Reached only when the Software policy is kept enforced; the new revision is
                    // written onto the replacing policy through the policy API.
                    APIFactory.getPolicyApi().updateProperty(pLastRev, newPolicy.getId());

                } else if (policyType.equals("Passcode Policy")) {
                    shouldUnenforce = false;
                } else if (policyType.equals("File")) {
                    shouldUnenforce = false;
                } else if (policyType.equals("OS Update")) {
                    shouldUnenforce = false;
                } else {
                    shouldUnenforce = true;
                }
            }
        }

        return shouldUnenforce;
    }
    
    
    /**
     * Carries properties that the agent writes itself, rather than the server, from the stored
     * policy to the replacing one, chosen by policy type. For Software that covers the last
     * revision, the stored file name and the last package version. When updateVersion is set, it
     * also writes the new package version and URL onto the stored policy's id. Types other than
     * those listed copy nothing.
     */
    private void setAgentOnlyProperties(IPolicy oldPolicy, IPolicy newPolicy, boolean updateVersion) {
           
           String policyType = newPolicy.getDescription();

           if (policyType.equals("Software")) {
               

               Property prop = oldPolicy.getProperty(SoftwarePolicyEnforcement.PAYLOAD_APP_LAST_REVISION);
               if (prop != null) {
                   APIFactory.getPolicyApi().updateProperty(prop, newPolicy.getId()); 
               }
               
               // copy apk file name and package version
               //
               prop = oldPolicy.getProperty(SoftwarePolicyEnforcement.PAYLOAD_APP_FILE_STORE_NAME);
               if (prop != null) {
                   APIFactory.getPolicyApi().updateProperty(prop, newPolicy.getId()); 
               }
               
               prop = oldPolicy.getProperty(SoftwarePolicyEnforcement.LAST_PACKAGE_VERSION);
               if (prop != null) {
                   APIFactory.getPolicyApi().updateProperty(prop, newPolicy.getId()); 
               }
               
               if (updateVersion) {
                   prop = newPolicy.getProperty(SoftwarePolicyEnforcement.PACKAGE_VERSION);
                   if (prop != null) {
                       APIFactory.getPolicyApi().updateProperty(prop, oldPolicy.getId()); 
                   }
                   
                   prop = newPolicy.getProperty(SoftwarePolicyEnforcement.URL);
                   if (prop != null) {
                       APIFactory.getPolicyApi().updateProperty(prop, oldPolicy.getId()); 
                   }
               }

           } else if (policyType.equals("Exchange Account")) {
               
               // Set the account's created flag to update.
               
               Property propFlagCreated = new Property(AbstractExchangeAccountEnforcement.EXCHANGE_ACCOUNT_FLAG_CREATED,
                       "update");
               // An Exchange Account replacement gets its created flag set to update instead of
               // copying anything from the stored policy.
               APIFactory.getPolicyApi().updateProperty(propFlagCreated, newPolicy.getId());
               
           } else if (policyType.equals("Application Restrictions")) {
               
               // nothing need to be copied. 
               //
           } else if (policyType.equals("File")) {
               
               // copy properties of name, time, and path to new one.
               //
               Property prop = oldPolicy.getProperty(
                       "policy.last.file.name");
               // A File replacement keeps the last file name, upload time and path recorded for
               // the stored policy, each only when present.
               if (prop != null) {
                   APIFactory.getPolicyApi().updateProperty(prop, newPolicy.getId()); 
               }
               prop = oldPolicy.getProperty("policy.last.file.upload.time");
               if (prop != null) {
                   APIFactory.getPolicyApi().updateProperty(prop, newPolicy.getId()); 
               }
               prop = oldPolicy.getProperty("policy.last.file.path");
               if (prop != null) {
                   APIFactory.getPolicyApi().updateProperty(prop, newPolicy.getId()); 
               }
           }
       }

    

    @Override
    public boolean save(IPolicy policy) {
        boolean result = false;

        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_POLICYID, policy.getId());
        initialValues.put(KEY_NAME, policy.getName());
        initialValues.put(KEY_DESCRIPTION, policy.getDescription());
        initialValues.put(KEY_REVISION, policy.getRevision());
        initialValues.put(KEY_PAYLOADIMMUTABLEID, policy.getImmutableId());

        try {
            db.insert(DATABASE_TABLE_POLICIES, null, initialValues);
            result = this.setProperties(policy.getId(), policy.getProperties());
        } catch (Exception e) {
            logger.error(LogToSD.getMethodName(2)
                    + " Unable to query database", e);
        }

        return result;
    }

    /**
     * Records an enforced Wi‑Fi name, updating its row when getNameId already finds it and
     * inserting otherwise; true when the write succeeded, false for a null name or a closed store.
     */
    public boolean setName(String name) {
        boolean result = false;
        if (db != null && name != null) {
            ContentValues initialPropertyValues = new ContentValues();
            initialPropertyValues.put(KEY_NAME, name);

            try {

                Integer rowId = getNameId(name);
                if (rowId == null) {
                    Long insertResult = db.insert(
                            DATABASE_TABLE_ENFORCED_WIFI_CONFIGS, null,
                            initialPropertyValues);
                    if (insertResult != -1) {
                        result = true;
                    }
                } else {
                    int updateResult = db.update(
                            DATABASE_TABLE_ENFORCED_WIFI_CONFIGS,
                            initialPropertyValues, KEY_ROWID + "=" + rowId,
                            null);
                    if (updateResult > 0) {
                        result = true;
                    }
                }

            } catch (Exception e) {
                logger.error(LogToSD.getMethodName(2)
                        + " Unable to query database", e);
            }
        }

        return result;
    }

    /**
     * Returns every stored name by reading column 0, the name column in the table's create order;
     * null when db is null.
     */
    public List<String> getAllNames() {
        List<String> result = null;

        if (db != null) {
            result = new ArrayList<String>();
            String query = "SELECT * FROM "
                    + DATABASE_TABLE_ENFORCED_WIFI_CONFIGS;
            Cursor cur = null;

            try {
                cur = db.rawQuery(query, null);

                if (cur.moveToFirst()) {
                    while (!cur.isAfterLast()) {
                        String ssid = cur.getString(0);
                        result.add(ssid);
                        cur.moveToNext();

                    }
                }

                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }

            } catch (Exception e) {
                logger.error(LogToSD.getMethodName(2)
                        + " Unable to query database", e);
            }
        }

        return result;

    }

    /**
     * Returns the _id of the row with this name, or null when absent, when db is null or when the
     * query fails.
     */
    public Integer getNameId(String name) {
        Integer result = null;

        if (db != null) {
            String query = "SELECT * FROM "
                    + DATABASE_TABLE_ENFORCED_WIFI_CONFIGS + " WHERE " + KEY_NAME
                    + " = ?";

            Cursor cur = null;

            try {
                cur = db.rawQuery(query, new String[] { name });

                if (cur.moveToFirst()) {
                    int rowIdIndex = cur.getColumnIndex(KEY_ROWID);
                    result = cur.getInt(rowIdIndex);
                }
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }

            } catch (Exception e) {
                logger.error(LogToSD.getMethodName(2)
                        + " Unable to query database", e);
            }
        }

        return result;
    }

    /**
     * True whenever the delete ran without an exception, even if no row had that name.
     */
    public boolean deleteName(String name) {
        boolean result = false;

        if (db != null && name != null) {

            String constraint = KEY_NAME + "=?";

            try {
                db.delete(DATABASE_TABLE_ENFORCED_WIFI_CONFIGS, constraint,
                        new String[] { name });
                result = true;
            } catch (Exception e) {
                logger.error(LogToSD.getMethodName(2)
                        + " Unable to query database", e);
            }

        }

        return result;
    }

    public boolean deleteAllNames() {
        boolean result = false;

        if (db != null) {
            try {
                db.delete(DATABASE_TABLE_ENFORCED_WIFI_CONFIGS, null, null);
                result = true;
            } catch (Exception e) {
                logger.error(LogToSD.getMethodName(2)
                        + " Unable to query database", e);
            }

        }

        return result;
    }

    public boolean deleteAllEnforcedPolicies() {
        boolean result = false;

        if (db != null) {
            try {
                db.delete(DATABASE_TABLE_ENFORCED_POLICIES, null, null);
                result = true;
            } catch (Exception e) {
                logger.error(LogToSD.getMethodName(2)
                        + " Unable to query database", e);
            }

        }

        return result;
    }

    

    /**
     * Removes only rows where both the policy id and the revision match; true whenever the delete
     * did not throw.
     */
    public boolean deleteEnforcedPolicy(String id, String rev) {
        boolean result = false;

        if (db != null && id != null && rev != null) {

            String constraint = KEY_POLICYID + "=? AND " + KEY_REVISION
                    + "=?";

            try {
                db.delete(DATABASE_TABLE_ENFORCED_POLICIES, constraint,
                        new String[] { id, rev });
                result = true;
            } catch (Exception e) {
                logger.error(LogToSD.getMethodName(2)
                        + " Unable to query database", e);
            }

        }

        return result;
    }

    /**
     * Returns the _id of the row recording this id and revision pair, or null when that pair was
     * never recorded.
     */
    public Integer getEnforcedPolicy(String id, String rev) {
        Integer result = null;

        if (db != null) {
            String query = "SELECT * FROM " + DATABASE_TABLE_ENFORCED_POLICIES
                    + " WHERE " + KEY_POLICYID + " = ? AND "
                    + KEY_REVISION + " = ?";

            Cursor cur = null;

            try {
                cur = db.rawQuery(query, new String[] { String.valueOf(id),
                        String.valueOf(rev) });

                if (cur.moveToFirst()) {
                    int rowIdIndex = cur.getColumnIndex(KEY_ROWID);
                    result = cur.getInt(rowIdIndex);
                }
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }

            } catch (Exception e) {
                logger.error(LogToSD.getMethodName(2)
                        + " Unable to query database", e);
            }
        }

        return result;
    }

    /**
     * Records that a policy id at a given revision is enforced. An existing pair is rewritten with
     * the same values, so true means the pair is present after the call; a null id or revision
     * gives false.
     */
    public boolean setEnforcedPolicy(String id, String rev) {
        boolean result = false;
        if (db != null && id != null && rev != null) {
            ContentValues initialPropertyValues = new ContentValues();
            initialPropertyValues.put(KEY_POLICYID, id);
            initialPropertyValues.put(KEY_REVISION, rev);
            try {

                Integer rowId = getEnforcedPolicy(id, rev);
                if (rowId == null) {
                    Long insertResult = db.insert(DATABASE_TABLE_ENFORCED_POLICIES,
                            null, initialPropertyValues);
                    if (insertResult != -1) {
                        result = true;
                    }
                } else {
                    int updateResult = db.update(DATABASE_TABLE_ENFORCED_POLICIES,
                            initialPropertyValues, KEY_ROWID + "=" + rowId, null);
                    if (updateResult > 0) {
                        result = true;
                    }
                }

            } catch (Exception e) {
                logger.error(LogToSD.getMethodName(2)
                        + " Unable to query database", e);
            }
        }

        return result;
    }

    public int delete(Uri newUri, String newSelection,
            String[] newSelectionArgs) {
        throw new RuntimeException("Not implemented yet");
    }

    public String getType(Uri newUri) {
        throw new RuntimeException("Not implemented yet");
    }

    public Uri insert(Uri newUri, ContentValues newValues) {
        throw new RuntimeException("Not implemented yet");
    }

    public boolean onCreate() {
        // Android calls this when the provider starts. A failed open is only logged and the method
        // still returns true, so the provider stays registered with db null and the store methods
        // that check db return their defaults.
        dbHelper = new DatabaseHelper(getContext());

        try {
            db = dbHelper.getWritableDatabase();

        } catch (Exception e) {
            logger.error(e);
        }
        return true;

    }

    /**
     * Serves provider queries for the two registered paths; projection, selection, arguments and
     * sort order go to SQLiteQueryBuilder unchanged. Returns null when the query throws, and
     * throws IllegalArgumentException for any other URI.
     */
    public Cursor query(Uri newUri, String[] projection,
            String selection, String[] selectionArgs,
            String sortOrder) 
    {
      logger.debug("Entered");
      Cursor result = null;
      SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

      switch (sUriMatcher.match(newUri)) {
      case POLICY:
          logger.debug("getPolicy");
          qb.setTables(DATABASE_TABLE_POLICIES);
          break;

      case PROPERTY:
          logger.debug("getProperty");
          qb.setTables(DATABASE_TABLE_PROPERTIES);
          break;

      default:
          throw new IllegalArgumentException("Unknown URI " + newUri);
      }

      // Opens through the helper rather than the db field, so a query can still succeed after the
      // open in onCreate failed.
      SQLiteDatabase database = dbHelper.getReadableDatabase();
      try {
          result = qb.query(database, projection, selection, selectionArgs,
                  null, null, sortOrder);
      } catch (Exception e) {
          logger.error(LogToSD.getMethodName(2)
                  + " Unable to query database", e);
      }

      return result;
    }

    public int update(Uri newUri, ContentValues newValues,
            String newSelection, String[] newSelectionArgs) {
        throw new RuntimeException("Not implemented yet");
    }

    /**
     * Returns every stored software entry, finding columns by name; the list is empty when db is
     * null, the table is empty or the query fails.
     */
    public List<SoftwareBean> getSoftware() {
        
        List<SoftwareBean> result = new ArrayList<SoftwareBean>();
        Cursor cur = null;

        if (db != null) {
            String query = "SELECT * FROM " + DATABASE_TABLE_SOFTWARE;

            try {
                cur = db.rawQuery(query, null);

                if (cur.moveToFirst()) {
                    int packageNameIndex = cur
                            .getColumnIndex(KEY_PACKAGENAME);
                    int appNameIndex = cur.getColumnIndex(KEY_APPNAME);
                    int versionIndex = cur.getColumnIndex(KEY_VERSION);
                    int sizeIndex = cur.getColumnIndex(KEY_SIZE);

                    while (!cur.isAfterLast()) {
                        String packageName = cur.getString(packageNameIndex);
                        String appName = cur.getString(appNameIndex);
                        String version = cur.getString(versionIndex);
                        long size = cur.getLong(sizeIndex);
                        SoftwareBean software = new SoftwareBean(packageName, appName, version, size);
                        result.add(software);
                        cur.moveToNext();

                    }
                }

                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }

            } catch (Exception e) {
                logger.error(LogToSD.getMethodName(2)
                        + " Unable to query database", e);
            }
        }
        return result;
    }

    /**
     * Inserts each entry that getSoftwareId does not already find; a null app name is stored as an
     * empty string and a null version as the literal test. True if at least one new row was
     * inserted, so a list whose entries all exist gives false.
     */
    public boolean saveSoftware(List<SoftwareBean> softwares) {
        boolean result = false;
        if (db != null) {
            for (SoftwareBean software : softwares) {

                Integer rowId = this.getSoftwareId(software);
                if (rowId == null) {

                    ContentValues initialPropertyValues = new ContentValues();
                    initialPropertyValues.put(KEY_PACKAGENAME, software.getPackageName());
                    initialPropertyValues.put(KEY_APPNAME, software.getAppName() == null? "" : software.getAppName());
                    initialPropertyValues.put(KEY_VERSION, software.getVersion() 
                            == null ? "test" : software.getVersion());
                    initialPropertyValues.put(KEY_SIZE, software.getSize());

                    try {
                        Long insertResult = db.insert(DATABASE_TABLE_SOFTWARE,
                                null, initialPropertyValues);
                        if (insertResult != -1) {
                            result = true;
                        }
                    } catch (Exception e) {
                        logger.error(LogToSD.getMethodName(2)
                                + " Unable to query database", e);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Deletes rows matching package name, app name and version exactly; null fields become the
     * text null through String.valueOf. True when at least one delete ran without an exception,
     * even if no row matched; an empty list gives false.
     */
    public boolean removeSoftware(List<SoftwareBean> softwares) {
        boolean result = false;
        if (db != null) {
            for (SoftwareBean software : softwares) {
                
                String sapp = software.getAppName();
                String constraint = KEY_PACKAGENAME + "=? AND "
                                    + KEY_APPNAME + "=? AND " + KEY_VERSION + "=?";
                String[] args = new String[] { String.valueOf(software.getPackageName()),
                        String.valueOf(sapp), String.valueOf(software.getVersion()) };
                try {
                    db.delete(DATABASE_TABLE_SOFTWARE, constraint, args);
                    result = true;
                } catch (Exception e) {
                    logger.error(LogToSD.getMethodName(2)
                            + " Unable to query database", e);
                }
            }
        }
        return result;
    }

    /**
     * Reads every action, closes that cursor, then loads each action's properties through
     * getActionPropsByActionID. Unlike most methods here, a database error is logged and rethrown;
     * a closed store returns an empty list.
     */
    @Override
    public List<Action> getActions() throws Exception {
        List<Action> result = new ArrayList<Action>();
        String query = "select * from actions";
        Cursor cur = null;
        if (db != null) {
            try {
                cur = db.rawQuery(query, null);
                if (cur.moveToFirst()) {
                    int idIndex = cur.getColumnIndex(KEY_ROWID);
                    int typeIndex = cur.getColumnIndex(KEY_ACTION_TYPE);
                    int catelogIndex = cur.getColumnIndex(KEY_ACTION_PROFILE_CATALOG_ID);
                    int statusIndex = cur.getColumnIndex(kEY_ACTION_STATUS);
                    while (!cur.isAfterLast()) {
                        Action action = new Action();
                        action.setActionId(cur.getInt(idIndex));
                        action.setStatus(cur.getInt(statusIndex));
                        action.setCatalogId(cur.getString(catelogIndex));
                        action.setType(cur.getInt(typeIndex));
                        result.add(action);
                        cur.moveToNext();
                    }
                }
                // The action cursor is closed before the per-action property queries run; the
                // finally block closes it only if it is still open.
                cur.close();

                for (Action action : result) {
                    action.setProperties(getActionPropsByActionID(action.getActionId()));
                }

            } catch (Exception e) {
                logger.error(LogToSD.getMethodName(2) + " Unable to query database", e);
                throw e;
            } finally {
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            }
        }
        return result;
    }

    /**
     * Properties are keyed by name, so when two rows of one action share a name the later row
     * replaces the earlier one in the map.
     */
    private Map<String, ActionProperty> getActionPropsByActionID(long actionId) throws Exception {
        Map<String, ActionProperty> result = new HashMap<String, ActionProperty>();
        String query = "select * from actions_properteis where action_id=" + actionId;
        Cursor cur = null;
        try {
            cur = db.rawQuery(query, null);
            if (cur.moveToFirst()) {
                int idIndex = cur.getColumnIndex(KEY_ROWID);
                int nameIndex = cur.getColumnIndex(KEY_ACTION_PROP_NAME);
                int valueIndex = cur.getColumnIndex(KEY_ACTION_PROP_VALUE);
                while (!cur.isAfterLast()) {
                    ActionProperty property = new ActionProperty();
                    property.setId(cur.getInt(idIndex));
                    property.setName(cur.getString(nameIndex));
                    property.setValue(cur.getString(valueIndex));
                    property.setActionId(actionId);
                    result.put(property.getName(), property);
                    cur.moveToNext();
                }
            }
        } catch (Exception e) {
            logger.error(LogToSD.getMethodName(2) + " Unable to query database", e);
            throw e;
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
        return result;
    }

    @Override
    public void saveActions(List<Action> actions) throws Exception {
        if (db != null && actions != null) {
            for (Action action : actions) {
                boolean actionResult = saveAction(action);
                if (!actionResult) {
                    break;
                }
            }
        }
    }

    /**
     * Inserts the action row and then each property under the newly generated row id, not the
     * action's own id. A failed property insert returns false at once, leaving the action row and
     * earlier properties stored; a null property map still counts as success.
     */
    private boolean saveAction(Action action) {
        boolean result = false;
        if (db != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(KEY_ACTION_PROFILE_CATALOG_ID, action.getCatalogId());
            contentValues.put(KEY_ACTION_TYPE, action.getType());
            contentValues.put(kEY_ACTION_STATUS, action.getStatus());
            long actionId = db.insert(DATABASE_TABLE_ACTION, null, contentValues);
            if (-1 != actionId) {
                Map<String ,ActionProperty> propertyMap = action.getProperties();
                if (null != propertyMap) {
                    Collection<ActionProperty> props = propertyMap.values();
                    if (props != null) {
                        for (ActionProperty property : props) {
                            boolean propResult = saveActionProperty(actionId, property);
                            if (!propResult) {
                                result = false;
                                return result;
                            }
                        }
                    }
                }

                result = true;
            }
        }

        return result;
    }

    /**
     * True when the property row was inserted; SQLiteDatabase.insert returns -1 on failure.
     */
    private boolean saveActionProperty(long actionId, ActionProperty property) {
        boolean result = false;
        if (db != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(KEY_ACTION_PROP_ACTION_ID, actionId);
            contentValues.put(KEY_ACTION_PROP_NAME, property.getName());
            contentValues.put(KEY_ACTION_PROP_VALUE, property.getValue());
            long propId = db.insert(DATABASE_TABLE_ACTION_PROP, null, contentValues);
            if (-1 != propId) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public void removeActions(List<Action> actions) throws Exception {
        if (db != null && actions != null) {
            for (Action action : actions) {
                String sql4Prop = KEY_ACTION_PROP_ACTION_ID + "=" + action.getActionId();
                String sql4Action = KEY_ROWID + "=" + action.getActionId();
                db.delete(DATABASE_TABLE_ACTION_PROP, sql4Prop, null);
                db.delete(DATABASE_TABLE_ACTION, sql4Action, null);

            }
        }
    }

    /**
     * The app name is part of the match only when it is non-empty. Example: an entry with package
     * p, no app name and version 1 matches any stored row for p at version 1, whatever app name
     * that row has. Returns null when no row matches or db is null.
     */
    public Integer getSoftwareId(SoftwareBean software) {
        Integer result = null;

        String sapp = software.getAppName();
        String appNameClause = "";
        List<String> args = new ArrayList<String>();
        args.add(String.valueOf(software.getPackageName()));
        if (sapp != null && !sapp.equals("")) {
            appNameClause = " AND " + KEY_APPNAME + "=?";
            args.add(sapp);
        }
        args.add(String.valueOf(software.getVersion()));
        if (db != null) {
            String query = "SELECT * FROM " + DATABASE_TABLE_SOFTWARE + " WHERE " + KEY_PACKAGENAME
                    + "=?" + appNameClause + " AND " + KEY_VERSION + "=?";
            Cursor cur = null;
            try {
                cur = db.rawQuery(query, args.toArray(new String[args.size()]));
                if (cur.moveToFirst()) {
                    int rowIdIndex = cur.getColumnIndex(KEY_ROWID);
                    result = cur.getInt(rowIdIndex);
                }
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            } catch (Exception e) {
                logger.error(LogToSD.getMethodName(2) + " Unable to query database", e);
            }
        }
        return result;
    }
    
    /**
     * Returns every stored restriction key; the list is empty when db is null or the table is
     * empty.
     */
    public List<String> getEnforcedRestrictions() {
        List<String> result = new ArrayList<String>();
        Cursor cur = null;

        if (db != null) {
            String query = "SELECT * FROM " + DATABASE_TABLE_ENFORCED_RESTRICTIONS;

            try {
                cur = db.rawQuery(query, null);

                if (cur.moveToFirst()) {
                    int packageNameIndex = cur
                            .getColumnIndex(KEY_PACKAGENAME);
                    while (!cur.isAfterLast()) {
                        String packageName = cur.getString(packageNameIndex);
                        result.add(packageName);
                        cur.moveToNext();
                    }
                }
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            } catch (Exception e) {
                logger.error(LogToSD.getMethodName(2)
                        + " Unable to query database", e);
            }
        }
        return result;
    }
    
    /**
     * Appends each key without removing earlier rows or checking for duplicates; true if any
     * insert succeeded, so an empty list gives false.
     */
    public boolean saveEnforcedRestrictions(List<String> newRestrictions) {
        boolean result = false;
        if (db != null) {
            for (String rest : newRestrictions) {

                ContentValues initialPropertyValues = new ContentValues();
                initialPropertyValues.put(KEY_PACKAGENAME, rest);
                try {
                    Long insertResult = db.insert(
                            DATABASE_TABLE_ENFORCED_RESTRICTIONS, null,
                            initialPropertyValues);
                    if (insertResult != -1) {
                        result = true;
                    }
                } catch (Exception e) {
                    logger.error(LogToSD.getMethodName(2)
                            + " Unable to query database", e);
                }
            }
        }
        return result;
    }
    
    /**
     * Removes every row holding each given key; true when at least one delete ran without an
     * exception.
     */
    public boolean deleteEnforcedRestrictions(List<String> enforcedRestrictions) {
        boolean result = false;
        if (db != null) {
            for (String restriction : enforcedRestrictions) {
              String constraint = KEY_PACKAGENAME + "=?";
              try {
                db.delete(DATABASE_TABLE_ENFORCED_RESTRICTIONS, constraint,
                        new String[] { restriction });
                result = true;
              } catch (Exception e) {
                  logger.error(LogToSD.getMethodName(2)
                          + " Unable to query database", e);
              }
            }
        }
        return result;
    }
    
    /**
     * Returns all values stored under the given name, in table order; empty when none exist.
     */
    public List<String> getEnforcedRestrictionProperties(String restrictionName) {
        List<String> result = new ArrayList<String>();
        Cursor cur = null;
        if (db != null) {
            String query = "SELECT * FROM " + DATABASE_TABLE_ENFORCED_RESTRICTIONS_PROPERTIES 
                            + " WHERE " + KEY_NAME+ "=?";
            try {
                cur = db.rawQuery(query, new String[] { restrictionName });
                if (cur.moveToFirst()) {
                        int propertyIndex = cur
                                .getColumnIndex(KEY_VALUE);
                    while (!cur.isAfterLast()) {
                        String propertyValue = cur.getString(propertyIndex);
                        result.add(propertyValue);
                        cur.moveToNext();
                      }
                  }
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            } catch (Exception e) {
                logger.error(LogToSD.getMethodName(2)
                        + " Unable to query database", e);
            }
            }
        return result;
        }
    
    /**
     * Returns the value of the first row stored under the name, or null when none exists.
     */
    public String getEnforcedRestrictionProperty(String restrictionName) {
        String result = null;
        Cursor cur = null;
        if (db != null) {
            String query = "SELECT * FROM " + DATABASE_TABLE_ENFORCED_RESTRICTIONS_PROPERTIES 
                            + " WHERE " + KEY_NAME+ "=?";
            try {
                cur = db.rawQuery(query, new String[] { restrictionName });
                if (cur.moveToFirst()) {
                        int propertyIndex = cur
                                .getColumnIndex(KEY_VALUE);
                        result = cur.getString(propertyIndex);
                  }
                
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            } catch (Exception e) {
                logger.error(LogToSD.getMethodName(2)
                        + " Unable to query database", e);
            }
        }
        return result;
    }
    
    /**
     * Keeps a single value per name: it updates every row with the name and inserts only when none
     * existed. Example: saving the kiosk package for the first time updates zero rows and inserts
     * one, and saving again updates that row.
     */
    public boolean saveEnforcedRestrictionProperty(String restrictionName, String restrictionProperty) {
        boolean result = false;
        if (db != null) {
            ContentValues initialPropertyValues = new ContentValues();
            initialPropertyValues.put(KEY_NAME, restrictionName);
            initialPropertyValues.put(KEY_VALUE, restrictionProperty);
            try {
                int rows = db.update(
                        DATABASE_TABLE_ENFORCED_RESTRICTIONS_PROPERTIES,
                        initialPropertyValues, KEY_NAME + "=?",
                        new String[] {restrictionName});
                // Starting at 0 lets the check below pass on rows alone when the update succeeded;
                // when the insert ran, -1 marks a failure.
                Long insertResult = 0L;
                if (rows == 0) {
                    insertResult = db.insert(
                            DATABASE_TABLE_ENFORCED_RESTRICTIONS_PROPERTIES, null,
                            initialPropertyValues);
                }
                if (insertResult != -1 ||  rows != 0) {
                    result = true;
                }
            } catch (Exception e) {
                logger.error(LogToSD.getMethodName(2)
                        + " Unable to query database", e);
            }
        }
        return result;
    }
    
    /**
     * Appends one row per value under the name without clearing existing values; an empty list
     * returns false at once.
     */
    public boolean saveEnforcedRestrictionProperties(String restrictionName, List<String> restrictionProperties) {
        boolean result = false;
        if (db != null && !restrictionProperties.isEmpty()) {
            for (String value : restrictionProperties) {
                ContentValues initialPropertyValues = new ContentValues();
                initialPropertyValues.put(KEY_NAME, restrictionName);
                initialPropertyValues.put(KEY_VALUE, value);
                try {
                    Long insertResult = db.insert(
                            DATABASE_TABLE_ENFORCED_RESTRICTIONS_PROPERTIES, null,
                            initialPropertyValues);
                    if (insertResult != -1) {
                        result = true;
                    }
                } catch (Exception e) {
                    logger.error(LogToSD.getMethodName(2)
                            + " Unable to query database", e);
                }
            }
        }
        
        return result;
    }
    
    /**
     * Deletes the rows holding each name and value pair; an empty list returns false at once.
     */
    public boolean deleteEnforcedRestrictionProperties(String restrictionName, List<String> restrictionProperties) {
        boolean result = false;
        if (db != null && !restrictionProperties.isEmpty()) {
            for (String property : restrictionProperties) {
                String constraint = KEY_NAME + "=?" + "  AND " + KEY_VALUE + "=?";
                try {
                    db.delete(DATABASE_TABLE_ENFORCED_RESTRICTIONS_PROPERTIES,
                            constraint, new String[] { restrictionName , property });
                    result = true;
                } catch (Exception e) {
                    logger.error(LogToSD.getMethodName(2)
                            + " Unable to query database", e);
                }
            }
        }
        return result;
    }
    
    /**
     * Removes every value stored under the name; true only when at least one row was deleted.
     */
    public boolean deleteEnforcedRestrictionProperties(String restrictionName) {
        boolean result = false;
        if (db != null) {
            int rows = 0;
            String constraint = KEY_NAME + "=?";
            try {
                rows = db.delete(DATABASE_TABLE_ENFORCED_RESTRICTIONS_PROPERTIES,
                        constraint, new String[] { restrictionName });
                if (rows != 0) {
                    result = true;
                }
            } catch (Exception e) {
                logger.error(LogToSD.getMethodName(2)
                        + " Unable to query database", e);
            }
        }
        return result;
    }
    
    /**
     * Fills the restriction tables created by an upgrade from the stored application restriction
     * policy, then clears the preference flag. Allow-style properties that are false become
     * enforced restriction keys and add their packages to the blacklist, while kiosk mode and disk
     * encryption are enforced when true. When no such policy exists nothing is written and the
     * flag stays set.
     */
    public void initEnforcedRestrictionNewTables(Context context) {
        
        logger.debug("initializing the newly created enforced restriction tables during app db upgrade ");
        List<String> enforcedRestrictions = new ArrayList<String>();
        List<String> restrictedAppList = new ArrayList<String>();
        List<String> restrictedAppWebList = new ArrayList<String>();
        List<String> restrictedAppMailList = new ArrayList<String>();
        List<String> kioskModeWhiteAppList = new ArrayList<String>();
        boolean kioskMode = false;
        Property prop;
        IPolicy policy = APIFactory.getPolicyApi().getApplicationRestrictionPolicy();
        
        if (policy != null) {
            // admin password as a property of application restriction
           prop = policy.getProperty("client.admin.password");
           if (prop != null) {
               String clientPw = prop.getValue();
               if (clientPw != null && !clientPw.isEmpty()) {
                   // The admin password is kept as a named value so it can be read back through
                   // getEnforcedRestrictionProperty.
                   saveEnforcedRestrictionProperty("client.admin.password", clientPw);
                   enforcedRestrictions.add("client.admin.password");
               }
           }
           
           // kiosk mode as a property of application restriction
           prop = policy
                   .getProperty("policy.app.kioskmode");
           if (prop != null) {
               // Boolean.valueOf gives true only for the text true in any letter case; null or any
               // other text gives false. Example: TRUE gives true and yes gives false, so a
               // missing or unreadable allow value counts as not allowed.
               kioskMode = Boolean.valueOf(prop.getValue());
               if (kioskMode) {
                   enforcedRestrictions.add("policy.app.kioskmode");
               }
           }
           
           // camera as a property of application restriction && if device has camera feature
           prop = policy
                   .getProperty("policy.app.camera");
           if (prop != null) {
               boolean propCamera = Boolean.valueOf(prop.getValue());
               try {
                   // The camera restriction is recorded only on devices that report the camera
                   // system feature; a failure while asking the package manager skips the camera
                   // restriction without stopping the rest.
                   if (context.getPackageManager().hasSystemFeature("android.hardware.camera")) {
                       if (!propCamera) {
                           enforcedRestrictions.add("policy.app.camera");
                       }
                   }
               } catch (Exception e) {
                   // ignored
               }
           }
           
           // youtube, safari, google search, setting as properties of application restriction
           prop = policy
                   .getProperty("policy.app.utube");
           if (prop != null) {
               if (!Boolean.valueOf(prop.getValue())) {
                   enforcedRestrictions.add("policy.app.utube");
                   restrictedAppList.add("com.google.android.youtube");
               }
           }
           
           prop = policy
                   .getProperty("policy.app.safari");
           if (prop != null) {
               if (!Boolean.valueOf(prop.getValue())) {
                   enforcedRestrictions.add("policy.app.safari");
                   restrictedAppList.add("com.android.browser");
                   restrictedAppList.add("com.google.android.browser");
               }
           }
           
           prop = policy
                   .getProperty("policy.app.googlesearch");
           if (prop != null) {
               if (!Boolean.valueOf(prop.getValue())) {
                   enforcedRestrictions.add("policy.app.googlesearch");
                   restrictedAppList.add("com.google.android.googlequicksearchbox");
               }
           }
           
           prop = policy
                   .getProperty("policy.app.settings");
           if (prop != null) {
               if (!Boolean.valueOf(prop.getValue())) {
                   enforcedRestrictions.add("policy.app.settings");
                   restrictedAppList.add("com.android.settings");
                   // enlarge our black list for LG devices on 5.0 or later
                   if (Build.MANUFACTURER.toLowerCase().equals("lge")) {
                       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                           restrictedAppList.add("com.lge.settings.easy");
                           restrictedAppList.add("com.lge.settings");
                       }
                   }
               }
           }
           
           // "policy.app.disk.encryption"
           prop = policy
                   .getProperty("policy.app.disk.encryption");
           if (prop != null) {
               if (Boolean.valueOf(prop.getValue())) {
                   enforcedRestrictions.add("policy.app.disk.encryption");
               }
           }
           
           // google play install as a property of application restriction
           prop = policy
                   .getProperty("policy.app.install");
           if (prop != null) {
               if (!Boolean.valueOf(prop.getValue())) {
                   enforcedRestrictions.add("policy.app.install");
                   restrictedAppList.add("com.android.vending");
                   restrictedAppList.add("com.android.packageinstaller");
               }
           }
           
           // add category in policy
           prop = policy
               .getProperty("policy.app.allow.category.web");
           if (prop != null) {
               if (!Boolean.valueOf(prop.getValue())) {
                   enforcedRestrictions
                           .add("policy.app.allow.category.web");
                   restrictedAppWebList
                           .addAll(AbstractRestrictionsPolicyEnforcement
                                   .getAllBrowserPackages(context));
               }
           }
           prop = policy
               .getProperty("policy.app.allow.category.mail");
           if (prop != null) {
               if (!Boolean.valueOf(prop.getValue())) {
                   restrictedAppMailList.addAll(AbstractRestrictionsPolicyEnforcement
                               .getEmailClientPackages(context));
                   enforcedRestrictions.add("policy.app.allow.category.mail");  
               }
           }
           
           // add white/kiosk mode list into db
           if (kioskMode) {
               prop = policy.getProperty("policy.app.kioskpackagename");
               if (prop != null) {
                   String kioskPackage = prop.getValue();
                   if (kioskPackage != null && !kioskPackage.isEmpty()) {
                       saveEnforcedRestrictionProperty("policy.app.kioskpackagename", kioskPackage);
                   }
                   // The whitelist is saved only when the kiosk package property exists, even if
                   // its value is empty.
                   kioskModeWhiteAppList.addAll(AbstractRestrictionsPolicyEnforcement.getKioskWhiteListPackages(policy));
               }
           } else {
               restrictedAppList.addAll(AbstractRestrictionsPolicyEnforcement.getBlackListPackages(policy));
           }
           
           // Each list is saved under a fixed name; saveEnforcedRestrictionProperties skips empty
           // lists, so an unused category leaves no rows.
           saveEnforcedRestrictions(enforcedRestrictions);
           saveEnforcedRestrictionProperties("policy.app.blacklist.package.name", restrictedAppList);
           saveEnforcedRestrictionProperties("policy.app.allow.category.web", restrictedAppWebList);
           saveEnforcedRestrictionProperties("policy.app.allow.category.mail", restrictedAppMailList);
           saveEnforcedRestrictionProperties("policy.app.kioskmode.whitelist.package.name", kioskModeWhiteAppList);
           
           // Clearing the flag marks the tables as filled, so getInitEnforcedRestrictionTables
           // returns false afterwards.
           setInitEnforcedRestrictionTables(context, false);
        }
    }
    
    /**
     * True stores the flag while false removes the key, so the getter falls back to its default of
     * false; commit writes synchronously before returning.
     */
    private static void setInitEnforcedRestrictionTables(Context context, boolean value) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        
        if (value) {
            editor.putBoolean(KEY_INIT_ENFORCED_RESTRICTION_TABLES, true);
        } else {
            editor.remove(KEY_INIT_ENFORCED_RESTRICTION_TABLES);
        }
        editor.commit();
    }
    
    /**
     * Reads the flag that onUpgrade sets when it creates the restriction tables; false when it was
     * never set or has been cleared.
     */
    public boolean getInitEnforcedRestrictionTables(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean(KEY_INIT_ENFORCED_RESTRICTION_TABLES, false);
    }

}
